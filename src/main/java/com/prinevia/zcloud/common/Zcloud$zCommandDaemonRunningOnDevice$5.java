/*
 * Converts Integer list elements into ZipsInternal.zips_event_names constants for
 * Internal.ListAdapter. convert(Object) casts to Integer and calls convert(Integer), which returns
 * forNumber's result, or EVENT_DISCONNECT_WIFI when that is null. Every path through
 * convert(Integer) ends by setting stateB to AppIdentity + 89 modulo 128. AppIdentity itself is
 * rewritten only in that method's first step and in convert(Object).
 */
package com.prinevia.zcloud.common;

import com.prinevia.protobuf.Internal;
import com.prinevia.zips.internal.ZipsInternal;

final class Zcloud$zCommandDaemonRunningOnDevice$5 implements Internal.ListAdapter.Converter {
    private static int stateB = 1;
    private static int AppIdentity;

    public ZipsInternal.zips_event_names convert(Integer number) {
        int state = stateB;
        int i = (state & 75) + (state | 75);
        AppIdentity = i % 128;
        // Starting from an AppIdentity of 0, convert(Object) sets stateB to 65, so i is 140, which
        // is even. AppIdentity becomes 12 and i3 is 71, sending the lookup through the else-if
        // test.
        int i3 = i % 2 != 0 ? 53 : 71;
        ZipsInternal.zips_event_names forNumber = ZipsInternal.zips_event_names.forNumber(number);
        if (i3 != 71) {
            ((Zcloud$zCommandDaemonRunningOnDevice$5) null).baseHashCode();
            i3 = forNumber == null ? 0 : 1;
            if (i3 == 1) {
                int after = AppIdentity + 89;
                stateB = after % 128;
                int parity = after % 2;
                return forNumber;
            }
        } else if ((forNumber == null ? 67 : 46) != 67) {
            int after = AppIdentity + 89;
            stateB = after % 128;
            int parity = after % 2;
            return forNumber;
        }
        // unknown numbers fall back to the Wi-Fi disconnect event
        int current = AppIdentity;
        int next = (current ^ 49) + ((current & 49) << 1);
        stateB = next % 128;
        int parity = next % 2;
        forNumber = ZipsInternal.zips_event_names.EVENT_DISCONNECT_WIFI;
        int after = AppIdentity + 89;
        stateB = after % 128;
        int afterParity = after % 2;
        return forNumber;
    }

    @Override
    public Object convert(Object number) {
        int next = AppIdentity + 66 - 1;
        stateB = next % 128;
        int temp = next % 2 == 0 ? 0 : 1;
        ZipsInternal.zips_event_names result = convert((Integer) number);
        if (temp == 0) {
            ((Zcloud$zCommandDaemonRunningOnDevice$5) null).baseHashCode();
        }
        int state = stateB;
        // Equals stateB + 115. After convert(Integer) has left stateB at 101, AppIdentity becomes
        // 216 % 128 = 88.
        int after = (state & 115) + (state | 115);
        AppIdentity = after % 128;
        int parity = after % 2;
        return result;
    }

    private int baseHashCode() {
        return super.hashCode();
    }
}
