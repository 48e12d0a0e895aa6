/*
 * Resolves protobuf wire numbers to Zcloud.zApp constants: findValueByNumber calls findByNumber,
 * which returns the forNumber result. Only findByNumber writes AppIdentity, and both methods write
 * stateA. The counters therefore shift with each lookup while the result stays the forNumber
 * value.
 */
package com.prinevia.zcloud.common;

import com.prinevia.protobuf.Internal;

final class Zcloud$zApp$1 implements Internal.EnumLiteMap {
    private static int stateA;
    private static int AppIdentity = 1;

    @Override
    public Internal.EnumLite findValueByNumber(int number) {
        int next = AppIdentity + 73;
        stateA = next % 128;
        int temp = next % 2 != 0 ? 22 : 29;
        Zcloud.zApp result = findByNumber(number);
        if (temp == 22) {
            int quotient = 13 / 0;
        }
        return result;
    }

    public Zcloud.zApp findByNumber(int number) {
        int state = AppIdentity;
        int next = (state ^ 15) + ((state & 15) << 1);
        stateA = next % 128;
        int temp = next % 2;
        Zcloud.zApp result = Zcloud.zApp.forNumber(number);
        int state2 = stateA;
        // Starting from an AppIdentity of 1, stateA is 16 here, so after is 33, which is odd, and
        // the final return is reached with AppIdentity at 33.
        int after = (state2 & 17) + (state2 | 17);
        AppIdentity = after % 128;
        if (after % 2 == 0) {
            ((Zcloud$zApp$1) null).baseHashCode();
            return result;
        }
        return result;
    }

    private int baseHashCode() {
        return super.hashCode();
    }
}
