/*
 * Resolves zCommandZBLBResponse.DetectionType constants by wire number. findValueByNumber passes
 * the number to lookupValue, which returns DetectionType.forNumber's result unchanged. Both
 * methods write sequence from indexB, which is never assigned and stays 0.
 */
package com.prinevia.zips.zcloud;

import com.google.protobuf.Internal;

// Maps protobuf wire numbers to zCommandZBLBResponse.DetectionType constants.
final class ZipsZcloud$zCommandZBLBResponse$DetectionType$1 implements Internal.EnumLiteMap {
    private static int indexB = 0;
    private static int sequence = 1;

    @Override // com.prinevia.protobuf.Internal.EnumLiteMap
    public Internal.EnumLite findValueByNumber(int number) {
        int current = indexB;
        int next = ((current | 105) << 1) - (current ^ 105);
        sequence = next % 128;
        int parity = next % 2;
        ZipsZcloud.zCommandZBLBResponse.DetectionType lookupValue = lookupValue(number);
        int after = indexB + 69;
        sequence = after % 128;
        int afterParity = after % 2;
        return lookupValue;
    }

    public ZipsZcloud.zCommandZBLBResponse.DetectionType lookupValue(int number) {
        int next = indexB + 27;
        sequence = next % 128;
        // 0 + 27 = 27 is odd, so marker is 10 and the null array access below is skipped; sequence
        // ends every call at 69.
        int marker = next % 2 == 0 ? 21 : 10;
        ZipsZcloud.zCommandZBLBResponse.DetectionType forNumber = ZipsZcloud.zCommandZBLBResponse.DetectionType.forNumber(number);
        if (marker != 10) {
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        }
        return forNumber;
    }
}
