/*
 * Holds a signer's public key bytes and subject name. Both fields are public and can be set
 * directly. The getters return them as stored while advancing two static counters.
 */
package com.prinevia.zips;

public class ZIAPSignature {
    /* Counters feeding the opaque branch checks below. */
    private static int secondaryState;
    private static int primaryState = 1;
    public byte[] publicKey;
    public String subjectName;

    public byte[] getPublicKey() {
        int seed = secondaryState;
        int next = (seed & 79) + (seed | 79);
        primaryState = next % 128;
        int parity = next % 2;
        byte[] publicKey = this.publicKey;
        int seed2 = secondaryState;
        // This is secondaryState + 81, which overwrites the primaryState just set from
        // secondaryState + 79.
        int next2 = ((seed2 & 81) + (seed2 | 81));
        primaryState = next2 % 128;
        boolean even = next2 % 2 == 0;
        if (even) {
            int quotient = 38 / 0;
        }
        return publicKey;
    }

    public String getSubjectName() {
        int next = primaryState + 67;
        secondaryState = next % 128;
        int parity = next % 2;
        String subjectName = this.subjectName;
        int seed = primaryState;
        // This is primaryState + 47, which replaces the secondaryState set from primaryState + 67.
        int next2 = (seed ^ 47) + ((seed & 47) << 1);
        secondaryState = next2 % 128;
        if (next2 % 2 != 0) {
            int quotient = 77 / 0;
        }
        return subjectName;
    }
}
