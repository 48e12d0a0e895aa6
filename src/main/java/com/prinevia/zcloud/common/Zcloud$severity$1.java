/*
 * Resolves protobuf wire numbers to Zcloud.severity constants: findValueByNumber delegates to
 * findByNumber, which returns what forNumber gives. stateB and stateD are static and passed back
 * and forth, each method reading the one the other last wrote. Both returns in each method give
 * the same result.
 */
package com.prinevia.zcloud.common;

import com.prinevia.protobuf.Internal;

final class Zcloud$severity$1 implements Internal.EnumLiteMap {
    private static int stateB = 1;
    private static int stateD;

    @Override
    public Internal.EnumLite findValueByNumber(int number) {
        int next = stateB + 106 - 1;
        stateD = next % 128;
        int temp = next % 2;
        Zcloud.severity result = findByNumber(number);
        int state = stateD;
        // Equals state + 125. On a first call stateD is 26 here: this method sets it to 106, and
        // findByNumber computes 165 and then 154. So after is 151 and stateB becomes 23.
        int after = (state ^ 125) + ((state & 125) << 1);
        stateB = after % 128;
        if ((after % 2 == 0 ? 58 : 43) != 43) {
            ((Zcloud$severity$1) null).baseHashCode();
            return result;
        }
        return result;
    }

    public Zcloud.severity findByNumber(int number) {
        int state = stateD;
        int next = (state & 59) + (state | 59);
        stateB = next % 128;
        int temp = next % 2;
        Zcloud.severity result = Zcloud.severity.forNumber(number);
        int state2 = stateB;
        int after = (state2 & 117) + (state2 | 117);
        stateD = after % 128;
        if (after % 2 != 0) {
            int quotient = 67 / 0;
            return result;
        }
        return result;
    }

    private int baseHashCode() {
        return super.hashCode();
    }
}
