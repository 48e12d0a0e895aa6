package com.prinevia.zdetection.internal.handlers;

import android.content.Context;

import com.prinevia.zips.internal.ZipsInternal;

/**
 * Implementations each handle one event type, named by forEvent; handle may throw any exception to
 * its caller.
 */
public interface EventHandler {

    /**
     * Handles an event
     * @param  context the application context.
     * @param report the receiving event.
     */
    void handle(Context context, ZipsInternal.zIPSEvent report, String miniTrace) throws Exception;

    /**
     * The event handled by the handler.
     * @return the event.
     */
    ZipsInternal.zips_event_names forEvent();

}
