package com.prinevia.zips.ping;

import android.util.Base64;

import java.security.SecureRandom;

/**
 * PKCE values for the Ping login. The session sends the same value as code_challenge and as
 * code_verifier, so the method is "plain".
 */
class PkceUtils {

    private static final SecureRandom random = new SecureRandom();

    /**
     * 32 random bytes as URL-safe Base64 without padding: 43 characters, within the 43..128 that
     * RFC 7636 allows.
     */
    static String generateChallenge() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    static String getChallengeMethod() {
        return "plain";
    }
}
