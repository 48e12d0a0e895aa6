/*
 * Resolves severity_type constants for the protobuf runtime. findValueByNumber delegates to
 * lookupValue, which returns severity_type.forNumber's result. Both methods interleave updates of
 * two static counters, indexA and sequence, that every instance shares. The counters never change
 * the returned value, but their parity decides whether a call reaches a null dereference that
 * throws.
 */
package com.prinevia.zips.zcloud;

import com.google.protobuf.Internal;

// Maps protobuf wire numbers to severity_type constants.
final class ZipsZcloud$severity_type$1 implements Internal.EnumLiteMap {
    private static int indexA = 1;
    private static int sequence = 0;

    @Override // com.prinevia.protobuf.Internal.EnumLiteMap
    public Internal.EnumLite findValueByNumber(int number) {
        // indexA always ends odd and sequence even, since sequence starts at 0 and each write adds
        // an odd constant to the other counter. First call: 0 + 73 = 73, then 80, 92, and 162 %
        // 128 = 34.
        int next = sequence + 73;
        indexA = next % 128;
        int parity = next % 2;
        ZipsZcloud.severity_type lookupValue = lookupValue(number);
        int current = indexA;
        int after = (current & 89) + (current | 89);
        sequence = after % 128;
        // Under that parity rule after is even, so the method returns here; making one added
        // constant even would send calls into the throwing path.
        if ((after % 2 != 0 ? 0 : 1) != 0) {
            return lookupValue;
        }
        try {
            ((ZipsZcloud$severity_type$1) null).superHashCode();
            return lookupValue;
        } catch (Throwable e) {
            throw e;
        }
    }

    public ZipsZcloud.severity_type lookupValue(int number) {
        int current = indexA;
        int next = (current & 7) + (current | 7);
        sequence = next % 128;
        int marker = next % 2 != 0 ? 56 : 27;
        ZipsZcloud.severity_type forNumber = ZipsZcloud.severity_type.forNumber(number);
        if (marker != 27) {
            try {
                ((ZipsZcloud$severity_type$1) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
        int updated = indexA;
        int after = ((updated | 19) << 1) - (updated ^ 19);
        sequence = after % 128;
        if ((after % 2 != 0 ? 58 : 35) != 58) {
            return forNumber;
        }
        try {
            ((ZipsZcloud$severity_type$1) null).superHashCode();
            return forNumber;
        } catch (Throwable e) {
            throw e;
        }
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
