/*
 * Resolves protobuf wire numbers to Zcloud.zCollectionPolicy.location_type constants:
 * findValueByNumber calls findByNumber, which returns the forNumber result, and returns it
 * unchanged. The static stateA and stateB are advanced before and after each lookup, each method
 * reading what the other just wrote. The returned constant does not depend on either counter.
 */
package com.prinevia.zcloud.common;

import com.prinevia.protobuf.Internal;

final class Zcloud$zCollectionPolicy$location_type$1 implements Internal.EnumLiteMap {
    private static int stateA = 1;
    private static int stateB;

    @Override
    public Internal.EnumLite findValueByNumber(int number) {
        // Computes stateB + 39 in two steps. From a stateB of 0, next is 39, which is odd, so temp
        // is 42.
        int i = stateB + 40;
        int flag = 1;
        int next = i - 1;
        stateA = next % 128;
        int temp = next % 2 == 0 ? 88 : 42;
        Zcloud.zCollectionPolicy.location_type result = findByNumber(number);
        if (temp != 42) {
            int length = ((Object[]) null).length;
        }
        int state = stateA;
        int after = ((state | 57) << 1) - (state ^ 57);
        stateB = after % 128;
        // On a first call, stateA is 83 after findByNumber, so after is 140, which is even. flag 1
        // is chosen and the first return is taken.
        if ((after % 2 != 0 ? 0 : flag) != 0) {
            return result;
        }
        int length2 = ((Object[]) null).length;
        return result;
    }

    public Zcloud.zCollectionPolicy.location_type findByNumber(int number) {
        int i = stateA;
        i = (i & 21) + (i | 21);
        stateB = i % 128;
        int i2 = i % 2 != 0 ? 61 : 21;
        Zcloud.zCollectionPolicy.location_type result = Zcloud.zCollectionPolicy.location_type.forNumber(number);
        if (i2 != 21) {
            ((Zcloud$zCollectionPolicy$location_type$1) null).baseHashCode();
        }
        int after = stateB + 24 - 1;
        stateA = after % 128;
        int temp = after % 2;
        return result;
    }

    private int baseHashCode() {
        return super.hashCode();
    }
}
