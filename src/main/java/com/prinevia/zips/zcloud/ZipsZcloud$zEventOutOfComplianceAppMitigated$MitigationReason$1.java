/*
 * Resolves zEventOutOfComplianceAppMitigated.MitigationReason constants by wire number.
 * findValueByNumber calls lookupValue, which returns MitigationReason.forNumber's result
 * unchanged. Every write goes to indexB and is computed from sequence, which is never assigned, so
 * each call repeats the same numbers.
 */
package com.prinevia.zips.zcloud;

import com.google.protobuf.Internal;

// Maps protobuf wire numbers to zEventOutOfComplianceAppMitigated.MitigationReason constants.
final class ZipsZcloud$zEventOutOfComplianceAppMitigated$MitigationReason$1 implements Internal.EnumLiteMap {
    private static int indexB = 1;
    private static int sequence = 0;

    @Override // com.prinevia.protobuf.Internal.EnumLiteMap
    public Internal.EnumLite findValueByNumber(int number) {
        int next = sequence + 45;
        indexB = next % 128;
        int parity = next % 2;
        ZipsZcloud.zEventOutOfComplianceAppMitigated.MitigationReason lookupValue = lookupValue(number);
        int after = sequence + 92 - 1;
        indexB = after % 128;
        // With sequence 0, after is 91, which is odd, so the method returns here and never reaches
        // the null array access.
        if ((after % 2 == 0 ? 0 : 1) != 0) {
            return lookupValue;
        }
        try {
            int length = ((Object[]) null).length;
            return lookupValue;
        } catch (Throwable e) {
            throw e;
        }
    }

    public ZipsZcloud.zEventOutOfComplianceAppMitigated.MitigationReason lookupValue(int number) {
        int current = sequence;
        int next = (current ^ 49) + ((current & 49) << 1);
        indexB = next % 128;
        // 0 + 49 = 49 is odd, so marker is 1 and the throwing block is skipped.
        int marker = next % 2 == 0 ? 0 : 1;
        ZipsZcloud.zEventOutOfComplianceAppMitigated.MitigationReason forNumber = ZipsZcloud.zEventOutOfComplianceAppMitigated.MitigationReason.forNumber(number);
        if (marker != 1) {
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        }
        return forNumber;
    }
}
