/*
 * Converts Integer list elements into ZipsZcloud.zips_command_names constants for
 * Internal.ListAdapter. convert(Object) casts to Integer and delegates to convert(Integer), which
 * returns the forNumber result, or COMMAND_TAKE_SNAPSHOT when the lookup gives null. The static
 * stateA and stateB are updated along both paths without affecting which constant is returned.
 */
package com.prinevia.zcloud.common;

import com.prinevia.protobuf.Internal;
import com.prinevia.zips.zcloud.ZipsZcloud;

final class Zcloud$zCommandDaemonRunningOnDevice$4 implements Internal.ListAdapter.Converter {
    private static int stateA = 1;
    private static int stateB;

    public ZipsZcloud.zips_command_names convert(Integer number) {
        int next = stateA + 49;
        stateB = next % 128;
        int temp = next % 2;
        ZipsZcloud.zips_command_names result = ZipsZcloud.zips_command_names.forNumber(number);
        if (result == null) {
            // unknown numbers fall back to the snapshot command
            int after = stateB + 103;
            stateA = after % 128;
            if ((after % 2 == 0 ? 52 : 51) != 52) {
                result = ZipsZcloud.zips_command_names.COMMAND_TAKE_SNAPSHOT;
            } else {
                result = ZipsZcloud.zips_command_names.COMMAND_TAKE_SNAPSHOT;
                int quotient = 14 / 0;
            }
        } else {
            int after = stateA + 13;
            stateB = after % 128;
            int parity = after % 2;
        }
        return result;
    }

    @Override
    public Object convert(Object number) {
        int state = stateA;
        int next = (state ^ 33) + ((state & 33) << 1);
        stateB = next % 128;
        int temp = next % 2 != 0 ? 1 : 0;
        ZipsZcloud.zips_command_names result = convert((Integer) number);
        if (temp != 0) {
            ((Zcloud$zCommandDaemonRunningOnDevice$4) null).baseHashCode();
        }
        int state2 = stateB;
        // Equals stateB + 17. After a known number stateB is 14, giving 31, which is odd, so the
        // final return is taken.
        int after = ((state2 | 17) << 1) - (state2 ^ 17);
        stateA = after % 128;
        if ((after % 2 != 0 ? 1 : 0) != 1) {
            int length = ((Object[]) null).length;
            return result;
        }
        return result;
    }

    private int baseHashCode() {
        return super.hashCode();
    }
}
