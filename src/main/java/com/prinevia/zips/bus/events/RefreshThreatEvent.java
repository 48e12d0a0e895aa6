package com.prinevia.zips.bus.events;

/**
 * Sent when the threat data should be refreshed.
 */
public class RefreshThreatEvent {

    /**
     * Single shared instance; the private constructor keeps every post using this object.
     */
    private static final RefreshThreatEvent INSTANCE = new RefreshThreatEvent();

    private RefreshThreatEvent() {

    }

    public static RefreshThreatEvent getInstance() {
        return INSTANCE;
    }

    @Override
    public String toString() {
        return "RefreshThreatEvent";
    }
}
