package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;

import com.prinevia.zdetection.internal.handlers.EventHandler;
import com.prinevia.zips.internal.ZipsInternal;

/**
 * Event with a display message; nothing is done with it.
 */
public class DisplayMessageHandler implements EventHandler {
    // Counters updated on each call; they only steer the branches that deliberately throw.
    private static int opCounter;
    private static int opState = 1;

    /**
     * Fixed event constant that this handler answers to.
     */
    @Override // com.prinevia.zdetection.internal.handlers.EventHandler
    public ZipsInternal.zips_event_names forEvent() {
        int i = opCounter + 109;
        opState = i % 128;
        ZipsInternal.zips_event_names eventName = ZipsInternal.zips_event_names.EVENT_DISPLAY_MESSAGE;
        int i2 = opState + 17;
        opCounter = i2 % 128;
        return eventName;
    }

    /**
     * The event, context and extra are ignored; only the counter changes, so receiving this event
     * has no visible effect.
     */
    @Override // com.prinevia.zdetection.internal.handlers.EventHandler
    public void handle(Context context, ZipsInternal.zIPSEvent event, String extra) {
        int i = opCounter + 19;
        opState = i % 128;
    }
}
