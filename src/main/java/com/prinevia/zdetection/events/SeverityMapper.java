/*
 * Translates the cloud protocol's severity_type into ThreatSeverity: CRITICAL, IMPORTANT and LOW
 * map to the constants of the same name, and every other value maps to HIDDEN. Both arms of the
 * parity test on the shared counters hold the same switch, so the result does not depend on that
 * state.
 */
package com.prinevia.zdetection.events;

import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zips.zcloud.ZipsZcloud;

public class SeverityMapper {

    private static int stateCursor = 1;
    private static int stateIndex;

    public static ThreatSeverity toThreatSeverity(ZipsZcloud.severity_type severityType) {
        int i = stateIndex;
        // With stateIndex at its starting 0, i2 is 0 + 27 = 27, which is odd, so the first arm
        // runs.
        int i2 = (i ^ 27) + ((i & 27) << 1);
        stateCursor = i2 % 128;
        important: {
            if (i2 % 2 != 0) {
                // Switching on a null enum throws NullPointerException, so severityType must be
                // non-null.
                switch (severityType) {
                    case CRITICAL:
                        return ThreatSeverity.CRITICAL;
                    case IMPORTANT:
                        break important;
                    case LOW:
                        break;
                    default:
                        return ThreatSeverity.HIDDEN;
                }
            } else {
                // Deliberately dereferences null and throws on this branch
                Object[] none = null;
                int length = none.length;
                switch (severityType) {
                    case CRITICAL:
                        return ThreatSeverity.CRITICAL;
                    case IMPORTANT:
                        break important;
                    case LOW:
                        break;
                    default:
                        return ThreatSeverity.HIDDEN;
                }
            }
            // LOW reaches this point through the plain break, which leaves the switch but stays
            // inside the labelled block.
            ThreatSeverity threatSeverity = ThreatSeverity.LOW;
            int i3 = stateCursor + 98 - 1;
            stateIndex = i3 % 128;
            int i4 = i3 % 2;
            return threatSeverity;
        }
        // Only IMPORTANT reaches this point, through the labelled break that skips the LOW return
        // above.
        ThreatSeverity threatSeverity = ThreatSeverity.IMPORTANT;
        int cursor = stateCursor;
        int i3 = (cursor & 23) + (cursor | 23);
        stateIndex = i3 % 128;
        int i4 = i3 % 2;
        return threatSeverity;
    }

    public SeverityMapper() {
    }
}
