/*
 * Resolves zEventSendApplicationSettings.engine_modification_source constants for the protobuf
 * runtime. findValueByNumber delegates to lookupValue, which returns forNumber's result. Both
 * methods alternate writes to the static counters indexA and sequence, each derived from the
 * other.
 */
package com.prinevia.zips.zcloud;

import com.google.protobuf.Internal;

// Maps protobuf wire numbers to engine_modification_source constants.
final class ZipsZcloud$zEventSendApplicationSettings$engine_modification_source$1 implements Internal.EnumLiteMap {
    private static int indexA = 0;
    private static int sequence = 1;

    @Override // com.prinevia.protobuf.Internal.EnumLiteMap
    public Internal.EnumLite findValueByNumber(int number) {
        int current = sequence;
        int next = (current & 11) + (current | 11);
        indexA = next % 128;
        int parity = next % 2;
        ZipsZcloud.zEventSendApplicationSettings.engine_modification_source lookupValue = lookupValue(number);
        int after = indexA + 44 - 1;
        sequence = after % 128;
        int afterParity = after % 2;
        return lookupValue;
    }

    public ZipsZcloud.zEventSendApplicationSettings.engine_modification_source lookupValue(int number) {
        int current = sequence;
        int next = (current ^ 9) + ((current & 9) << 1);
        indexA = next % 128;
        // sequence stays odd and indexA even, because each write adds an odd constant (11, 9, 87,
        // 43). So next is even, marker is 1 and the null call is skipped.
        int marker = next % 2 != 0 ? 0 : 1;
        ZipsZcloud.zEventSendApplicationSettings.engine_modification_source forNumber = ZipsZcloud.zEventSendApplicationSettings.engine_modification_source.forNumber(number);
        if (marker == 0) {
            try {
                ((ZipsZcloud$zEventSendApplicationSettings$engine_modification_source$1) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
        // First call from sequence 1: findValueByNumber sets indexA to 12, this method sets indexA
        // to 10 and sequence to 97, and the caller then ends with sequence 53.
        int after = indexA + 87;
        sequence = after % 128;
        int afterParity = after % 2;
        return forNumber;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
