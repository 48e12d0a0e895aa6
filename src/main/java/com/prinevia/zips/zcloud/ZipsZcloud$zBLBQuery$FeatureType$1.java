/*
 * Resolves zBLBQuery.FeatureType constants by wire number. findValueByNumber delegates to
 * lookupValue, which returns FeatureType.forNumber's result. Each step rewrites the shared static
 * counters indexD and sequence from one another.
 */
package com.prinevia.zips.zcloud;

import com.google.protobuf.Internal;

// Maps protobuf wire numbers to zBLBQuery.FeatureType constants.
final class ZipsZcloud$zBLBQuery$FeatureType$1 implements Internal.EnumLiteMap {
    private static int indexD = 1;
    private static int sequence = 0;

    @Override // com.prinevia.protobuf.Internal.EnumLiteMap
    public Internal.EnumLite findValueByNumber(int number) {
        int next = indexD + 102 - 1;
        sequence = next % 128;
        int parity = next % 2;
        ZipsZcloud.zBLBQuery.FeatureType lookupValue = lookupValue(number);
        int current = sequence;
        int after = ((current | 53) << 1) - (current ^ 53);
        indexD = after % 128;
        // indexD stays odd and sequence even, because each write adds an odd constant to the
        // other. So after is odd and the method returns before the division by zero. First call:
        // 102, 63, 108, then 161 gives indexD 33.
        if ((after % 2 == 0 ? 0 : 1) != 0) {
            return lookupValue;
        }
        try {
            int trap = 89 / 0;
            return lookupValue;
        } catch (Throwable e) {
            throw e;
        }
    }

    public ZipsZcloud.zBLBQuery.FeatureType lookupValue(int number) {
        int current = sequence;
        int next = ((current | 89) << 1) - (current ^ 89);
        indexD = next % 128;
        int parity = next % 2;
        ZipsZcloud.zBLBQuery.FeatureType forNumber = ZipsZcloud.zBLBQuery.FeatureType.forNumber(number);
        int after = indexD + 45;
        sequence = after % 128;
        int afterParity = after % 2;
        return forNumber;
    }
}
