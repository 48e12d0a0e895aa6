/*
 * Resolves zCommandZipsRunningOnBothContainer.container_type constants for the protobuf runtime.
 * findValueByNumber calls lookupValue, which returns container_type.forNumber's result. Both
 * methods alternate writes to the static counters indexA and indexC, each derived from the other.
 */
package com.prinevia.zips.zcloud;

import com.google.protobuf.Internal;

// Maps protobuf wire numbers to container_type constants.
final class ZipsZcloud$zCommandZipsRunningOnBothContainer$container_type$1 implements Internal.EnumLiteMap {
    private static int indexA = 1;
    private static int indexC = 0;

    @Override // com.prinevia.protobuf.Internal.EnumLiteMap
    public Internal.EnumLite findValueByNumber(int number) {
        int current = indexA;
        int next = ((current | 91) << 1) - (current ^ 91);
        indexC = next % 128;
        int parity = next % 2;
        ZipsZcloud.zCommandZipsRunningOnBothContainer.container_type lookupValue = lookupValue(number);
        int updated = indexC;
        int after = (updated & 11) + (updated | 11);
        indexA = after % 128;
        int afterParity = after % 2;
        return lookupValue;
    }

    public ZipsZcloud.zCommandZipsRunningOnBothContainer.container_type lookupValue(int number) {
        int next = indexA + 3;
        indexC = next % 128;
        int parity = next % 2;
        ZipsZcloud.zCommandZipsRunningOnBothContainer.container_type forNumber = ZipsZcloud.zCommandZipsRunningOnBothContainer.container_type.forNumber(number);
        int current = indexC;
        int after = ((current | 3) << 1) - (current ^ 3);
        indexA = after % 128;
        // indexA stays odd and indexC even, because every write adds an odd constant (91, 3, 3,
        // 11) to the other counter. So after is odd and this returns before the division by zero.
        // First call: indexC 92, then 4, indexA 7, finally 15.
        if ((after % 2 == 0 ? 8 : 97) != 8) {
            return forNumber;
        }
        try {
            int trap = 84 / 0;
            return forNumber;
        } catch (Throwable e) {
            throw e;
        }
    }
}
