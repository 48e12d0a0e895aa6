/*
 * Event carrying the Threat that was mitigated. It is built through create, and toString includes
 * the threat's own text form.
 */
package com.prinevia.zips.bus.events;

import com.prinevia.zdetection.api.v1.Threat;

/**
 * Sent when a threat has been mitigated/fixed/resolved.
 */
public class ThreatMitigatedEvent {

    private Threat threat;

    private ThreatMitigatedEvent(Threat threat) {
        this.threat = threat;
    }

    public static ThreatMitigatedEvent create(Threat threat) {
        return new ThreatMitigatedEvent(threat);
    }

    public Threat getThreat() {
        return threat;
    }

    @Override
    public String toString() {
        return "ThreatMitigatedEvent: " + threat;
    }
}
