/*
 * Resolves zCommandEnableKnoxFeatures.knox_feature_type constants by wire number.
 * findValueByNumber calls lookupValue, which returns knox_feature_type.forNumber's result. Around
 * that call both methods update the static counters indexC and sequence, and the returned value
 * never depends on them.
 */
package com.prinevia.zips.zcloud;

import com.google.protobuf.Internal;

// Maps protobuf wire numbers to knox_feature_type constants.
final class ZipsZcloud$zCommandEnableKnoxFeatures$knox_feature_type$1 implements Internal.EnumLiteMap {
    private static int indexC = 1;
    private static int sequence = 0;

    @Override // com.prinevia.protobuf.Internal.EnumLiteMap
    public Internal.EnumLite findValueByNumber(int number) {
        int current = sequence;
        // (a & b) + (a | b) equals a + b. From sequence 0 the first call sets indexC to 107;
        // lookupValue resets it to 25 and sets sequence to 72, and this method then ends with
        // sequence 94.
        int next = (current & 107) + (current | 107);
        indexC = next % 128;
        int parity = next % 2;
        ZipsZcloud.zCommandEnableKnoxFeatures.knox_feature_type lookupValue = lookupValue(number);
        int updated = indexC;
        int after = ((updated | 69) << 1) - (updated ^ 69);
        sequence = after % 128;
        int afterParity = after % 2;
        return lookupValue;
    }

    public ZipsZcloud.zCommandEnableKnoxFeatures.knox_feature_type lookupValue(int number) {
        int current = sequence;
        int next = (current & 25) + (current | 25);
        indexC = next % 128;
        int parity = next % 2;
        ZipsZcloud.zCommandEnableKnoxFeatures.knox_feature_type forNumber = ZipsZcloud.zCommandEnableKnoxFeatures.knox_feature_type.forNumber(number);
        int after = indexC + 47;
        sequence = after % 128;
        int afterParity = after % 2;
        return forNumber;
    }
}
