/*
 * Answers the protobuf runtime's number-to-constant lookups for response_type. findValueByNumber
 * calls lookupValue, which returns whatever response_type.forNumber gives, including a null
 * result, unchanged. Both methods also write the shared static counter indexB from sequence, which
 * nothing here assigns, so every call computes the same numbers.
 */
package com.prinevia.zips.zcloud;

import com.google.protobuf.Internal;

// Maps protobuf wire numbers to response_type constants.
final class ZipsZcloud$response_type$1 implements Internal.EnumLiteMap {
    private static int indexB = 1;
    private static int sequence = 0;

    @Override // com.prinevia.protobuf.Internal.EnumLiteMap
    public Internal.EnumLite findValueByNumber(int number) {
        int current = sequence;
        // Xor plus the shifted and is plain addition: 0 + 57 = 57, which is odd, so marker is 86
        // and the throwing block below is skipped.
        int next = (current ^ 57) + ((current & 57) << 1);
        indexB = next % 128;
        int marker = next % 2 == 0 ? 33 : 86;
        ZipsZcloud.response_type lookupValue = lookupValue(number);
        if (marker == 33) {
            try {
                ((ZipsZcloud$response_type$1) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
        return lookupValue;
    }

    public ZipsZcloud.response_type lookupValue(int number) {
        int next = sequence + 87;
        indexB = next % 128;
        int parity = next % 2;
        ZipsZcloud.response_type forNumber = ZipsZcloud.response_type.forNumber(number);
        int after = sequence + 28 - 1;
        indexB = after % 128;
        int afterParity = after % 2;
        return forNumber;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
