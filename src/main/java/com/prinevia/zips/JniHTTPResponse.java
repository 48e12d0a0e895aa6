/*
 * Holds the result of an HTTP request: status, header lines, body bytes, exception text,
 * certificate bytes with a separate hash string, and a whitelisted-certificate flag. The fields
 * are package-private with defaults of 0, null and false. Code in the same package fills them, and
 * callers read them through the getters. Each getter returns the stored field itself, arrays
 * included, and advances the two static counters shared by all instances.
 */
package com.prinevia.zips;

/**
 * Java class for JniHTTPResponse.
 *
 */
public class JniHTTPResponse {
    /* Counters feeding the opaque branch checks below. */
    private static int primaryState = 1;
    /**
     * Stays in 0..127, like primaryState, because every update is taken modulo 128.
     */
    private static int secondaryState = 0;
    int status = 0;
    String[] headers = null;
    byte[] body = null;
    /**
     * The failure is kept as text rather than as a Throwable, and is null by default.
     */
    String exception = null;
    byte[] cert = null;
    /**
     * Kept independently of cert; nothing here derives one from the other.
     */
    String hashCert = null;
    boolean hasWhitelistCert = false;

    public byte[] getBody() {
        int seed = primaryState;
        // (a & b) + (a | b) equals a + b, so next is primaryState + 123. From the initial 1 this
        // is 124, which is stored as secondaryState, and the even value returns the body.
        int next = ((seed & 123) + (seed | 123));
        secondaryState = next % 128;
        byte[] body = this.body;
        if (next % 2 != 0) {
            Object[] array = null;
            int length = array.length;
        }
        return body;
    }

    public byte[] getCert() {
        int seed = secondaryState;
        int next = ((seed & 23) + (seed | 23));
        primaryState = next % 128;
        int parity = next % 2;
        byte[] cert = this.cert;
        int seed2 = primaryState;
        // ((a | b) << 1) - (a ^ b) also equals a + b, giving primaryState + 123 modulo 128.
        int next2 = ((seed2 | 123) << 1) - (seed2 ^ 123);
        secondaryState = next2 % 128;
        int parity2 = next2 % 2;
        if (parity2 == 0) {
            return cert;
        }
        Object obj = null;
        obj.hashCode();
        return cert;
    }

    public String getException() {
        int seed = primaryState;
        int next = ((seed & 121) + (seed | 121));
        secondaryState = next % 128;
        String exception = this.exception;
        if (next % 2 != 0) {
            Object[] array = null;
            int length = array.length;
        }
        return exception;
    }

    public String getHashCert() {
        String hashCert;
        boolean even = true;
        // This is primaryState + 39. From the initial 1 it is 40, which is even, so the field is
        // read on the first branch.
        int sum = primaryState + 40;
        int one = 1;
        int next = sum - one;
        secondaryState = next % 128;
        if (next % 2 != 0) {
            even = false;
        }
        if (even) {
            hashCert = this.hashCert;
        } else {
            hashCert = this.hashCert;
            Object obj = null;
            obj.hashCode();
        }
        return hashCert;
    }

    public String[] getHeaders() {
        int seed = secondaryState;
        int next = (seed & 101) + (seed | 101);
        primaryState = next % 128;
        int parity = next % 2;
        String[] headers = this.headers;
        int seed2 = secondaryState;
        // This is secondaryState + 21. marker becomes 69 only for an odd result, and that case
        // returns headers early.
        int sum = (seed2 & 22) + (seed2 | 22);
        int marker = 1;
        int next2 = sum - marker;
        primaryState = next2 % 128;
        boolean even = next2 % 2 == 0;
        if (!even) {
            marker = 69;
        }
        if (marker != 1) {
            return headers;
        }
        Object[] array = null;
        int length = array.length;
        return headers;
    }

    public int getStatus() {
        int seed = secondaryState;
        int next = (seed & 99) + (seed | 99);
        primaryState = next % 128;
        int parity = next % 2;
        int status = this.status;
        // This is primaryState + 103. From 0 it gives 103, stored unchanged.
        int next2 = primaryState + 103;
        secondaryState = next2 % 128;
        if (next2 % 2 == 0) {
            return status;
        }
        Object[] array = null;
        int length = array.length;
        return status;
    }

    public boolean isHasWhitelistCert() {
        boolean hasWhitelistCert;
        boolean even;
        // This is primaryState + 43. From the initial 1 it is 44, which is even, so the flag is
        // read in the else branch.
        int sum = primaryState + 44;
        int one = 1;
        int next = sum - one;
        secondaryState = next % 128;
        even = next % 2 == 0;
        if (!even) {
            hasWhitelistCert = this.hasWhitelistCert;
            Object obj = null;
            obj.hashCode();
        } else {
            hasWhitelistCert = this.hasWhitelistCert;
        }
        return hasWhitelistCert;
    }
}
