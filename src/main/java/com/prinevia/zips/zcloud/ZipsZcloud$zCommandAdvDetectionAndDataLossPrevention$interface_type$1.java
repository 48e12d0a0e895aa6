/*
 * Resolves zCommandAdvDetectionAndDataLossPrevention.interface_type constants for the protobuf
 * runtime. findValueByNumber hands the number to lookupValue, which returns
 * interface_type.forNumber's result unchanged. Both methods derive indexC from indexB, which
 * nothing here assigns, so indexB stays 1 and each call yields the same numbers.
 */
package com.prinevia.zips.zcloud;

import com.google.protobuf.Internal;

// Maps protobuf wire numbers to interface_type constants.
final class ZipsZcloud$zCommandAdvDetectionAndDataLossPrevention$interface_type$1 implements Internal.EnumLiteMap {
    private static int indexB = 1;
    private static int indexC = 0;

    @Override // com.prinevia.protobuf.Internal.EnumLiteMap
    public Internal.EnumLite findValueByNumber(int number) {
        int next = indexB + 120 - 1;
        indexC = next % 128;
        // 1 + 119 = 120 is even, so marker is 0 and the throwing block is skipped.
        int marker = next % 2 != 0 ? 1 : 0;
        ZipsZcloud.zCommandAdvDetectionAndDataLossPrevention.interface_type lookupValue = lookupValue(number);
        if (marker == 1) {
            try {
                ((ZipsZcloud$zCommandAdvDetectionAndDataLossPrevention$interface_type$1) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
        return lookupValue;
    }

    public ZipsZcloud.zCommandAdvDetectionAndDataLossPrevention.interface_type lookupValue(int number) {
        int next = indexB + 126 - 1;
        indexC = next % 128;
        int parity = next % 2;
        ZipsZcloud.zCommandAdvDetectionAndDataLossPrevention.interface_type forNumber = ZipsZcloud.zCommandAdvDetectionAndDataLossPrevention.interface_type.forNumber(number);
        int current = indexB;
        int after = ((current | 103) << 1) - (current ^ 103);
        indexC = after % 128;
        // ((a | b) << 1) - (a ^ b) equals a + b. Here 1 + 103 = 104 is even, which picks 18 and
        // returns before the null call, so indexC ends every lookup at 104.
        if ((after % 2 != 0 ? 4 : 18) != 4) {
            return forNumber;
        }
        try {
            ((ZipsZcloud$zCommandAdvDetectionAndDataLossPrevention$interface_type$1) null).superHashCode();
            return forNumber;
        } catch (Throwable e) {
            throw e;
        }
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
