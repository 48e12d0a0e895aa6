/*
 * Event carrying a new ThreatState together with the time the event object was built. toString
 * tolerates a null state, logging null instead of asking whether there is an active critical
 * threat.
 */
package com.prinevia.zips.bus.events;

import com.prinevia.zips.ThreatState;

/**
 * Sent when the threat state has changed.
 */
public class ThreatEvent {

    private ThreatState threatState;
    /**
     * Wall-clock milliseconds taken when the object is constructed, not when it is posted or
     * delivered.
     */
    private long timestamp = System.currentTimeMillis();

    private ThreatEvent(ThreatState threatState) {
        this.threatState = threatState;
    }

    public static ThreatEvent create(ThreatState threatState) {
        return new ThreatEvent(threatState);
    }

    public ThreatState getThreatState() {
        return threatState;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "ThreatEvent: hasActiveCriticalThreat=" + (threatState != null ? threatState.hasActiveCriticalThreat() : "null");
    }
}
