package com.prinevia.zdetection.apisecurity;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CBC encryption with an HMAC-SHA256 over iv and cipher text, keys derived from a password and
 * a salt. Used for the threat cursor and the work-profile socket messages.
 */
public final class CursorCrypto {

    private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String HMAC_ALGORITHM = "HmacSHA256";
    private static final String PBE_ALGORITHM = "PBKDF2WithHmacSHA1";
    private static final int PBE_ITERATION_COUNT = 10000;
    private static final int AES_KEY_LENGTH_BITS = 128;
    private static final int HMAC_KEY_LENGTH_BITS = 256;
    private static final int IV_LENGTH_BYTES = 16;
    private static final int BASE64_FLAGS = Base64.NO_WRAP;

    private CursorCrypto() {
    }

    /**
     * Derives the keys from a password and a Base64 encoded salt.
     */
    public static SocketKeys deriveKey(String password, String salt) throws GeneralSecurityException {
        return getSocketKeys(password, Base64.decode(salt, BASE64_FLAGS));
    }

    /**
     * Derives the keys from a password and a salt.
     */
    public static SocketKeys getSocketKeys(String password, byte[] salt) throws GeneralSecurityException {
        PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, PBE_ITERATION_COUNT, AES_KEY_LENGTH_BITS + HMAC_KEY_LENGTH_BITS);
        byte[] keyBytes = SecretKeyFactory.getInstance(PBE_ALGORITHM).generateSecret(keySpec).getEncoded();
        byte[] confidentialityKey = Arrays.copyOfRange(keyBytes, 0, AES_KEY_LENGTH_BITS / 8);
        byte[] integrityKey = Arrays.copyOfRange(keyBytes, AES_KEY_LENGTH_BITS / 8, keyBytes.length);
        return new SocketKeys(new SecretKeySpec(confidentialityKey, "AES"), new SecretKeySpec(integrityKey, HMAC_ALGORITHM));
    }

    public static CipherInput encrypt(String plainText, SocketKeys keys) throws UnsupportedEncodingException, GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH_BYTES];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, keys.confidentialityKey, new IvParameterSpec(iv));
        byte[] cipherText = cipher.doFinal(plainText.getBytes("UTF-8"));
        return new CipherInput(cipherText, iv, mac(iv, cipherText, keys));
    }

    /**
     * @throws GeneralSecurityException when the message was not made with these keys
     */
    public static String decrypt(CipherInput input, SocketKeys keys) throws UnsupportedEncodingException, GeneralSecurityException {
        if (!MessageDigest.isEqual(mac(input.iv, input.cipherText, keys), input.mac)) {
            throw new GeneralSecurityException("MAC check failed");
        }
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, keys.confidentialityKey, new IvParameterSpec(input.iv));
        return new String(cipher.doFinal(input.cipherText), "UTF-8");
    }

    private static byte[] mac(byte[] iv, byte[] cipherText, SocketKeys keys) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(HMAC_ALGORITHM);
        mac.init(keys.integrityKey);
        mac.update(iv);
        return mac.doFinal(cipherText);
    }

    /**
     * An encrypted message; its text form is "iv:mac:cipherText", each part Base64 encoded.
     */
    public static class CipherInput {
        private final byte[] cipherText;
        private final byte[] iv;
        private final byte[] mac;

        CipherInput(byte[] cipherText, byte[] iv, byte[] mac) {
            this.cipherText = cipherText;
            this.iv = iv;
            this.mac = mac;
        }

        /**
         * @throws IllegalArgumentException when the text is not in the "iv:mac:cipherText" form
         */
        public CipherInput(String text) {
            String[] parts = text == null ? new String[0] : text.split(":");
            if (parts.length != 3) {
                throw new IllegalArgumentException("Cannot parse iv:mac:cipherText");
            }
            iv = Base64.decode(parts[0], BASE64_FLAGS);
            mac = Base64.decode(parts[1], BASE64_FLAGS);
            cipherText = Base64.decode(parts[2], BASE64_FLAGS);
        }

        @Override
        public String toString() {
            return Base64.encodeToString(iv, BASE64_FLAGS) + ":" + Base64.encodeToString(mac, BASE64_FLAGS) + ":" + Base64.encodeToString(cipherText, BASE64_FLAGS);
        }
    }

    /**
     * The AES key and the HMAC key.
     */
    public static class SocketKeys {
        private final SecretKeySpec confidentialityKey;
        private final SecretKeySpec integrityKey;

        SocketKeys(SecretKeySpec confidentialityKey, SecretKeySpec integrityKey) {
            this.confidentialityKey = confidentialityKey;
            this.integrityKey = integrityKey;
        }
    }
}
