/*
 * Resolves threat_type constants for the protobuf runtime. findValueByNumber passes the number to
 * lookupValue, which returns threat_type.forNumber's result unchanged. Each method writes indexC
 * from indexA, which is never assigned and stays 0.
 */
package com.prinevia.zips.zcloud;

import com.google.protobuf.Internal;

// Maps protobuf wire numbers to threat_type constants.
final class ZipsZcloud$threat_type$1 implements Internal.EnumLiteMap {
    private static int indexA = 0;
    private static int indexC = 1;

    @Override // com.prinevia.protobuf.Internal.EnumLiteMap
    public Internal.EnumLite findValueByNumber(int number) {
        int current = indexA;
        int next = (current ^ 69) + ((current & 69) << 1);
        indexC = next % 128;
        // 0 + 69 = 69 is odd, so marker is 81 and the throwing block is skipped on every call;
        // lookupValue likewise gets 91, which is odd, and marker 88.
        int marker = next % 2 == 0 ? 34 : 81;
        ZipsZcloud.threat_type lookupValue = lookupValue(number);
        if (marker != 81) {
            try {
                ((ZipsZcloud$threat_type$1) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
        return lookupValue;
    }

    public ZipsZcloud.threat_type lookupValue(int number) {
        int next = indexA + 91;
        indexC = next % 128;
        int marker = next % 2 == 0 ? 71 : 88;
        ZipsZcloud.threat_type forNumber = ZipsZcloud.threat_type.forNumber(number);
        if (marker != 88) {
            try {
                ((ZipsZcloud$threat_type$1) null).superHashCode();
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
