/*
 * Resolves zEventSendApplicationSettings.engine_state constants by wire number. findValueByNumber
 * calls lookupValue, which returns engine_state.forNumber's result. Before and after the lookup,
 * the static counters indexB and indexC are rewritten from one another.
 */
package com.prinevia.zips.zcloud;

import com.google.protobuf.Internal;

// Maps protobuf wire numbers to engine_state constants.
final class ZipsZcloud$zEventSendApplicationSettings$engine_state$1 implements Internal.EnumLiteMap {
    private static int indexB = 0;
    private static int indexC = 1;

    @Override // com.prinevia.protobuf.Internal.EnumLiteMap
    public Internal.EnumLite findValueByNumber(int number) {
        int next = indexB + 19;
        indexC = next % 128;
        // indexB stays even and indexC odd, since each write adds an odd constant (19, 11, 85, 21)
        // to the other. So next is odd, and marker 1 skips the null call.
        int marker = next % 2 == 0 ? 0 : 1;
        ZipsZcloud.zEventSendApplicationSettings.engine_state lookupValue = lookupValue(number);
        if (marker != 1) {
            try {
                ((ZipsZcloud$zEventSendApplicationSettings$engine_state$1) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
        int current = indexC;
        int after = (current ^ 21) + ((current & 21) << 1);
        indexB = after % 128;
        // after is indexC plus 21, which is even, so this returns before the division by zero.
        // First call: indexC 19, then 11, indexB 96, finally 32.
        if ((after % 2 != 0 ? 15 : 38) != 15) {
            return lookupValue;
        }
        try {
            int trap = 16 / 0;
            return lookupValue;
        } catch (Throwable e) {
            throw e;
        }
    }

    public ZipsZcloud.zEventSendApplicationSettings.engine_state lookupValue(int number) {
        int next = indexB + 12 - 1;
        indexC = next % 128;
        int parity = next % 2;
        ZipsZcloud.zEventSendApplicationSettings.engine_state forNumber = ZipsZcloud.zEventSendApplicationSettings.engine_state.forNumber(number);
        int after = indexC + 85;
        indexB = after % 128;
        int afterParity = after % 2;
        return forNumber;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
