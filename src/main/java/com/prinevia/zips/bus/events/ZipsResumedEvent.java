package com.prinevia.zips.bus.events;

/**
 * Sent when the app is resumed.
 */
public class ZipsResumedEvent {
    /**
     * Carries no data; toString() returns a fixed name.
     */
    @Override
    public String toString() {
        return "ZipsResumedEvent";
    }
}
