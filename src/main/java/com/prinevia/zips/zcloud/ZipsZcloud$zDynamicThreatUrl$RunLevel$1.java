/*
 * Resolves zDynamicThreatUrl.RunLevel constants by wire number. findValueByNumber delegates to
 * lookupValue, which returns RunLevel.forNumber's result. Before and after the lookup, both
 * methods rewrite the static counters indexD and sequence from each other.
 */
package com.prinevia.zips.zcloud;

import com.google.protobuf.Internal;

// Maps protobuf wire numbers to zDynamicThreatUrl.RunLevel constants.
final class ZipsZcloud$zDynamicThreatUrl$RunLevel$1 implements Internal.EnumLiteMap {
    private static int indexD = 1;
    private static int sequence = 0;

    @Override // com.prinevia.protobuf.Internal.EnumLiteMap
    public Internal.EnumLite findValueByNumber(int number) {
        int current = sequence;
        int next = (current ^ 113) + ((current & 113) << 1);
        indexD = next % 128;
        // sequence stays even and indexD odd, as each write adds an odd constant (113, 45, 95) to
        // the other. So next is odd, marker is 39 and the division by zero is skipped;
        // lookupValue's marker is likewise 0.
        int marker = next % 2 == 0 ? 73 : 39;
        ZipsZcloud.zDynamicThreatUrl.RunLevel lookupValue = lookupValue(number);
        if (marker == 73) {
            try {
                int trap = 10 / 0;
            } catch (Throwable e) {
                throw e;
            }
        }
        int updated = sequence;
        // First call: indexD 113, lookupValue sets sequence to 158 % 128 = 30, and this leaves
        // indexD at 125.
        int after = (updated ^ 95) + ((updated & 95) << 1);
        indexD = after % 128;
        int afterParity = after % 2;
        return lookupValue;
    }

    public ZipsZcloud.zDynamicThreatUrl.RunLevel lookupValue(int number) {
        int current = indexD;
        int next = ((current | 45) << 1) - (current ^ 45);
        sequence = next % 128;
        int marker = next % 2 != 0 ? 1 : 0;
        ZipsZcloud.zDynamicThreatUrl.RunLevel forNumber = ZipsZcloud.zDynamicThreatUrl.RunLevel.forNumber(number);
        if (marker == 1) {
            try {
                ((ZipsZcloud$zDynamicThreatUrl$RunLevel$1) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
        return forNumber;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
