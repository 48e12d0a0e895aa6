/*
 * Converts Integer list elements into ZipsZcloud.zips_event_names constants for
 * Internal.ListAdapter. convert(Object) casts to Integer and calls convert(Integer), which asks
 * forNumber and uses EVENT_THREAT_DETECTED instead when that gives null. Both methods rewrite the
 * static stateB and AppIdentity around the lookup, but the returned constant depends only on the
 * number.
 */
package com.prinevia.zcloud.common;

import com.prinevia.protobuf.Internal;
import com.prinevia.zips.zcloud.ZipsZcloud;

final class Zcloud$zCommandDaemonRunningOnDevice$3 implements Internal.ListAdapter.Converter {
    private static int stateB;
    private static int AppIdentity = 1;

    public ZipsZcloud.zips_event_names convert(Integer number) {
        int state = AppIdentity;
        int next = (state ^ 125) + ((state & 125) << 1);
        stateB = next % 128;
        int temp = next % 2;
        ZipsZcloud.zips_event_names convert = ZipsZcloud.zips_event_names.forNumber(number);
        // On a first call, AppIdentity is 15 from convert(Object) and stateB is 12. A known number
        // then sets AppIdentity to 99, after which last is 106 and stateB becomes 106.
        if (convert != null) {
            int current = stateB;
            int after = (current & 87) + (current | 87);
            AppIdentity = after % 128;
            int parity = after % 2;
        } else {
            // unknown numbers fall back to the threat-detected event
            int current = AppIdentity;
            int after = ((current | 15) << 1) - (current ^ 15);
            stateB = after % 128;
            // Both branches assign the same constant, so the parity of after (30 on a first call)
            // does not change the result.
            if (after % 2 == 0) {
                convert = ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED;
            } else {
                convert = ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED;
                ((Zcloud$zCommandDaemonRunningOnDevice$3) null).baseHashCode();
            }
            int later = AppIdentity + 78 - 1;
            stateB = later % 128;
            int parity = later % 2;
        }
        int state2 = AppIdentity;
        int last = (state2 & 7) + (state2 | 7);
        stateB = last % 128;
        if ((last % 2 != 0 ? 24 : 61) != 24) {
            return convert;
        }
        ((Zcloud$zCommandDaemonRunningOnDevice$3) null).baseHashCode();
        return convert;
    }

    @Override
    public Object convert(Object number) {
        int state = stateB;
        int next = ((state | 15) << 1) - (state ^ 15);
        AppIdentity = next % 128;
        int temp = next % 2;
        ZipsZcloud.zips_event_names convert = convert((Integer) number);
        int after = stateB + 23;
        AppIdentity = after % 128;
        if ((after % 2 == 0 ? 1 : 0) != 1) {
            return convert;
        }
        int length = ((Object[]) null).length;
        return convert;
    }

    private int baseHashCode() {
        return super.hashCode();
    }
}
