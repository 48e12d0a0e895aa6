package com.prinevia.zips.bus;

import com.prinevia.zips.bus.events.SetUiEvent;
import com.prinevia.zips.ui.util.AppUtils;

import org.greenrobot.eventbus.c_2;

/**
 * A wrapper for the {@link c_2} event bus.
 */
public class BusHelper {

    /**
     * Each call goes through c_2.b(), so every method here works on the same instance it returns.
     */
    public static Object getSticky(Class type){
        String message = "getSticky: " + type;
        return c_2.b().a(type);
    }

    public static void post(Object object) {
        String message = "post: " + object;
        c_2.b().b(object);
    }

    public static void postSticky(Object object) {
        String message = "postSticky: " + object;
        if (object instanceof SetUiEvent) {
            if (AppUtils.isDebugLoggingEnabled()) {
                object.getClass().getSimpleName();
                String detail = "postSticky: " + object.toString();
            }
        }
        c_2.b().c(object);
    }

    /**
     * Registers only when the check on the subscriber returns false; unregister below uses the
     * opposite test, so each is skipped when redundant.
     */
    public static void register(Object subscriber) {
        String message = "register: " + subscriber;
        if (!c_2.b().a(subscriber)) {
            c_2.b().d(subscriber);
        }
    }

    public static void removeSticky(Object event) {
        String message = "removeSticky: " + event;
        c_2.b().e(event);
    }

    public static void unregister(Object subscriber) {
        String message = "unregister: " + subscriber;
        if (c_2.b().a(subscriber)) {
            c_2.b().f(subscriber);
        }
    }
}
