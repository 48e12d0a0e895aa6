/*
 * Holds digest data for one file: a CRC16 value, a digest array, an MD5 digest array and a size.
 * The fields are package-private with no setters, so code in the same package fills them. Callers
 * read them through the getters, which return the stored values themselves (arrays are not
 * copied). Each getter also advances the two static counters shared by all instances.
 */
package com.prinevia.zips;

public class ZIAPFileDigest {
    /* Counters feeding the opaque branch checks below. */
    private static int primaryState = 1;
    private static int secondaryState = 0;

    int _crc16;

    byte[] _digest;

    byte[] _md5Digest;

    int _size;

    public int getCRC16() {
        int crc16;
        // This is secondaryState + 97. From the initial 0 it is 97, which is odd, so the first
        // branch reads the field.
        int sum = secondaryState + 98;
        int one = 1;
        int next = sum - one;
        primaryState = next % 128;
        if (next % 2 != 0) {
            crc16 = this._crc16;
        } else {
            crc16 = this._crc16;
            Object[] array = null;
            int length = array.length;
        }
        int seed = primaryState;
        int next2 = (seed & 31) + (seed | 31);
        secondaryState = next2 % 128;
        if (next2 % 2 == 0) {
            return crc16;
        }
        Object obj = null;
        obj.hashCode();
        return crc16;
    }

    public byte[] getDigest() {
        int seed = secondaryState;
        // (a ^ b) + ((a & b) << 1) is secondaryState + 97 modulo 128.
        int next = (seed ^ 97) + ((seed & 97) << 1);
        primaryState = next % 128;
        int parity = next % 2;
        byte[] digest = this._digest;
        int seed2 = primaryState;
        int both = seed2 & 81;
        int next2 = (seed2 ^ 81) + (both << 1);
        secondaryState = next2 % 128;
        if (next2 % 2 != 0) {
            int quotient = 84 / 0;
        }
        return digest;
    }

    public byte[] getMD5Digest() {
        int seed = primaryState;
        int either = seed | 1;
        // ((a | 1) << 1) - (a ^ 1) equals primaryState + 1. From the initial 1 it is 2, stored as
        // secondaryState.
        int next = (either << 1) - (seed ^ 1);
        secondaryState = next % 128;
        byte[] md5Digest = this._md5Digest;
        if (next % 2 != 0) {
            Object obj = null;
            obj.hashCode();
        }
        return md5Digest;
    }

    public int getSize() {
        int sum = secondaryState + 28;
        int one = 1;
        int next = sum - one;
        primaryState = next % 128;
        int parity = next % 2;
        int size = this._size;
        int seed = primaryState;
        int either = seed | 75;
        // By the same identity this is primaryState + 75 modulo 128.
        int next2 = (either << 1) - (seed ^ 75);
        secondaryState = next2 % 128;
        if (next2 % 2 != 0) {
            int quotient = 14 / 0;
        }
        return size;
    }
}
