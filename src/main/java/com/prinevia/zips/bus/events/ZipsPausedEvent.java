package com.prinevia.zips.bus.events;

/**
 * Sent when the app is paused.
 */
public class ZipsPausedEvent {
    /**
     * Carries no data; toString() returns a fixed name.
     */
    @Override
    public String toString() {
        return "ZipsPausedEvent";
    }
}
