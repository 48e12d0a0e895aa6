/*
 * Resolves protobuf wire numbers to Zcloud.generic_command_names constants. findValueByNumber
 * delegates to findByNumber, which returns whatever forNumber gives, null included. Both methods
 * also rewrite the static counters stateA and stateC, which every instance shares, but the
 * returned value never depends on them.
 */
package com.prinevia.zcloud.common;

import com.prinevia.protobuf.Internal;

final class Zcloud$generic_command_names$1 implements Internal.EnumLiteMap {
    private static int stateA;
    private static int stateC = 1;

    @Override
    public Internal.EnumLite findValueByNumber(int number) {
        int state = stateA;
        // (state & 117) + (state | 117) equals state + 117, so from a stateA of 0, next is 117,
        // which is odd, and temp is 31.
        int next = (state & 117) + (state | 117);
        stateC = next % 128;
        int temp = next % 2 == 0 ? 42 : 31;
        Zcloud.generic_command_names result = findByNumber(number);
        if (temp == 42) {
            ((Zcloud$generic_command_names$1) null).baseHashCode();
        }
        return result;
    }

    public Zcloud.generic_command_names findByNumber(int number) {
        int state = stateA;
        int next = (state & 41) + (state | 41);
        stateC = next % 128;
        int temp = next % 2;
        Zcloud.generic_command_names result = Zcloud.generic_command_names.forNumber(number);
        int after = stateC + 22 - 1;
        stateA = after % 128;
        if ((after % 2 != 0 ? 40 : 66) != 66) {
            int length = ((Object[]) null).length;
            return result;
        }
        return result;
    }

    private int baseHashCode() {
        return super.hashCode();
    }
}
