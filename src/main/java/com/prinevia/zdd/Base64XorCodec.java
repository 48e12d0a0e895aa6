/*
 * Reversibly obscures strings by XOR-ing their bytes with a repeating key and wrapping the result
 * in Base64. Decoding undoes the same two steps in reverse order. Because XOR is its own inverse,
 * one helper serves both directions and is also used directly on raw payload bytes.
 */
package com.prinevia.zdd;

import android.util.Base64;

public class Base64XorCodec {

    // CRC-32 lookup table
    private final static int[] crcTable = new int[256];

    static {
        for(int n = 0; n < 256; n++) {
            int c = n;
            for(int k = 0; k < 8; k++) {
                if ((c & 1) == 1) {
                    c = 0xedb88320 ^ (c >>> 1);
                } else {
                    c = c >>> 1;
                }
            }
            crcTable[n] = c;
        }
    }

    public static String decodeBase64Xor(final String encoded, final String key) {
        byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
        xorWithKey(bytes, key);
        String dec = new String(bytes);
        return dec;
    }

    // The key index wraps at keyBytes.length - 1, so the last key byte is never used.
    static void xorWithKey(final byte[] buffer, final String key) {
        final byte[] keyBytes = key.getBytes();
        for (int i = 0; i < buffer.length; i++) {
            // Example: with key "abc", keyBytes has length 3, so i % 2 makes the key index cycle
            // 0,1,0,1 across the buffer.
            buffer[i] ^= keyBytes[i % (keyBytes.length - 1)];
        }
    }

    public static String encodeBase64Xor(final String decoded, final String key) {
        byte[] bytes = decoded.getBytes();
        String enc;
        xorWithKey(bytes, key);
        enc = Base64.encodeToString(bytes, Base64.DEFAULT);
        return enc;
    }
}
