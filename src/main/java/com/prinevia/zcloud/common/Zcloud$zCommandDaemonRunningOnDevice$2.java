/*
 * Converts the Integer elements of a protobuf list into Zcloud.generic_command_names constants for
 * Internal.ListAdapter. convert(Object) casts its argument to Integer and calls convert(Integer).
 * That method looks the number up with forNumber and substitutes COMMAND_ERROR_OCCURED when the
 * lookup gives null, so a call that returns never returns null. Both methods rewrite the static
 * stateA and stateC around the lookup, but the chosen constant depends only on the number.
 */
package com.prinevia.zcloud.common;

import com.prinevia.protobuf.Internal;

final class Zcloud$zCommandDaemonRunningOnDevice$2 implements Internal.ListAdapter.Converter {
    private static int stateA;
    private static int stateC = 1;

    public Zcloud.generic_command_names convert(Integer number) {
        int state = stateA;
        int next = (state ^ 99) + ((state & 99) << 1);
        stateC = next % 128;
        int marker = next % 2 == 0 ? 56 : 45;
        Zcloud.generic_command_names convert = Zcloud.generic_command_names.forNumber(number);
        int last;
        // The labelled block lets a non-null lookup break past the fallback. From a stateA of 0,
        // next is 99, which is odd, so marker is 45 and the first branch runs.
        found: {
            if (marker != 56) {
                if (convert != null) {
                    int current = stateC;
                    last = (current ^ 83) + ((current & 83) << 1);
                    stateA = last % 128;
                    break found;
                }
            } else {
                int quotient = 82 / 0;
                if (convert != null) {
                    int current = stateC;
                    last = (current ^ 83) + ((current & 83) << 1);
                    stateA = last % 128;
                    break found;
                }
            }
            // unknown numbers fall back to the error command
            int fallback = stateC + 65;
            stateA = fallback % 128;
            int fallbackParity = fallback % 2;
            convert = Zcloud.generic_command_names.COMMAND_ERROR_OCCURED;
            int current = stateA;
            last = (current ^ 111) + ((current & 111) << 1);
            stateC = last % 128;
        }
        int lastParity = last % 2;
        int state2 = stateC;
        int after = (state2 ^ 63) + ((state2 & 63) << 1);
        stateA = after % 128;
        if ((after % 2 != 0 ? 66 : 55) != 55) {
            ((Zcloud$zCommandDaemonRunningOnDevice$2) null).baseHashCode();
            return convert;
        }
        return convert;
    }

    @Override
    public Object convert(Object number) {
        int state = stateA;
        int next = (state & 113) + (state | 113);
        stateC = next % 128;
        int temp = next % 2;
        Zcloud.generic_command_names convert = convert((Integer) number);
        int after = stateA + 38 - 1;
        stateC = after % 128;
        if ((after % 2 == 0 ? 90 : 77) != 90) {
            return convert;
        }
        ((Zcloud$zCommandDaemonRunningOnDevice$2) null).baseHashCode();
        return convert;
    }

    private int baseHashCode() {
        return super.hashCode();
    }
}
