/*
 * Resolves zCommandWipe.WipeOption constants for the protobuf runtime. findValueByNumber delegates
 * to lookupValue and returns WipeOption.forNumber's result unchanged. The two static counters,
 * indexB and indexC, are each computed from the other.
 */
package com.prinevia.zips.zcloud;

import com.google.protobuf.Internal;

// Maps protobuf wire numbers to zCommandWipe.WipeOption constants.
final class ZipsZcloud$zCommandWipe$WipeOption$1 implements Internal.EnumLiteMap {
    private static int indexB = 0;
    private static int indexC = 1;

    @Override // com.prinevia.protobuf.Internal.EnumLiteMap
    public Internal.EnumLite findValueByNumber(int number) {
        int next = indexC + 35;
        indexB = next % 128;
        // indexC stays odd and indexB even, since odd + 35 is even and even + 7 is odd. So this
        // marker is 27 and lookupValue's is 0, and neither throwing block runs. First call: indexB
        // 36, indexC 43.
        int marker = next % 2 != 0 ? 97 : 27;
        ZipsZcloud.zCommandWipe.WipeOption lookupValue = lookupValue(number);
        if (marker == 97) {
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        }
        return lookupValue;
    }

    public ZipsZcloud.zCommandWipe.WipeOption lookupValue(int number) {
        int current = indexB;
        int next = (current & 7) + (current | 7);
        indexC = next % 128;
        int marker = next % 2 == 0 ? 1 : 0;
        ZipsZcloud.zCommandWipe.WipeOption forNumber = ZipsZcloud.zCommandWipe.WipeOption.forNumber(number);
        if (marker == 1) {
            try {
                int trap = 75 / 0;
            } catch (Throwable e) {
                throw e;
            }
        }
        return forNumber;
    }
}
