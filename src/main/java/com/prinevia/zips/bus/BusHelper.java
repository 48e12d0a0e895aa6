/*
 * Routes event posting, sticky lookup and removal, and subscriber registration through the
 * process-wide EventBus. Sticky events are held one per event class. A postSticky of a class
 * therefore replaces the earlier one, and getSticky returns the newest one, or null when none is
 * held. register and unregister check the current registration first, so lifecycle code can call
 * them repeatedly.
 */
package com.prinevia.zips.bus;

import com.prinevia.zips.bus.events.SetUiEvent;
import com.prinevia.zips.ui.util.AppUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * A wrapper for the {@link EventBus} event bus.
 */
public class BusHelper {

    /**
     * Each call goes through EventBus.getDefault(), so every method here works on the same instance it returns.
     */
    public static <T> T getSticky(Class<T> type){
        String message = "getSticky: " + type;
        // OAuthStateEvent.getCurrentState relies on the null returned here to fall back to IDLE.
        return EventBus.getDefault().getStickyEvent(type);
    }

    public static void post(Object object) {
        String message = "post: " + object;
        EventBus.getDefault().post(object);
    }

    public static void postSticky(Object object) {
        String message = "postSticky: " + object;
        if (object instanceof SetUiEvent) {
            if (AppUtils.isDebugLoggingEnabled()) {
                object.getClass().getSimpleName();
                String detail = "postSticky: " + object.toString();
            }
        }
        EventBus.getDefault().postSticky(object);
    }

    public static void register(Object subscriber) {
        String message = "register: " + subscriber;
        // A subscriber that is already registered is skipped, so a second call does nothing.
        if (!EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().register(subscriber);
        }
    }

    public static void removeSticky(Object event) {
        String message = "removeSticky: " + event;
        // A Class argument clears whatever sticky event of that type is held. Any other object
        // clears the sticky event only when it equals the one currently held.
        if (event instanceof Class) {
            EventBus.getDefault().removeStickyEvent((Class<?>) event);
        } else {
            EventBus.getDefault().removeStickyEvent(event);
        }
    }

    public static void unregister(Object subscriber) {
        String message = "unregister: " + subscriber;
        if (EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().unregister(subscriber);
        }
    }
}
