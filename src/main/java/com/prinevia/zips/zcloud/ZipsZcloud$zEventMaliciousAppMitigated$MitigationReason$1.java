/*
 * Resolves zEventMaliciousAppMitigated.MitigationReason constants for the protobuf runtime.
 * findValueByNumber hands the number to lookupValue, which returns MitigationReason.forNumber's
 * result unchanged. Each method writes one static counter from the other: indexA from indexC, then
 * indexC from indexA.
 */
package com.prinevia.zips.zcloud;

import com.google.protobuf.Internal;

// Maps protobuf wire numbers to zEventMaliciousAppMitigated.MitigationReason constants.
final class ZipsZcloud$zEventMaliciousAppMitigated$MitigationReason$1 implements Internal.EnumLiteMap {
    private static int indexA = 1;
    private static int indexC = 0;

    @Override // com.prinevia.protobuf.Internal.EnumLiteMap
    public Internal.EnumLite findValueByNumber(int number) {
        int current = indexC;
        int next = (current ^ 5) + ((current & 5) << 1);
        indexA = next % 128;
        // indexC stays even and indexA odd, since even + 5 is odd and odd + 101 is even. So marker
        // here is 0 and lookupValue's is 0 too, and both throwing blocks are skipped. First call:
        // indexA 5, indexC 106.
        int marker = next % 2 != 0 ? 0 : 1;
        ZipsZcloud.zEventMaliciousAppMitigated.MitigationReason lookupValue = lookupValue(number);
        if (marker != 0) {
            try {
                int trap = 26 / 0;
            } catch (Throwable e) {
                throw e;
            }
        }
        return lookupValue;
    }

    public ZipsZcloud.zEventMaliciousAppMitigated.MitigationReason lookupValue(int number) {
        int next = indexA + 101;
        indexC = next % 128;
        int marker = next % 2 != 0 ? 1 : 0;
        ZipsZcloud.zEventMaliciousAppMitigated.MitigationReason forNumber = ZipsZcloud.zEventMaliciousAppMitigated.MitigationReason.forNumber(number);
        if (marker == 1) {
            try {
                ((ZipsZcloud$zEventMaliciousAppMitigated$MitigationReason$1) null).superHashCode();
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
