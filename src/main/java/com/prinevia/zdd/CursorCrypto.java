package com.prinevia.zdd;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CBC decryption of downloaded payloads. The key string is "iv:key", both parts Base64.
 */
final class CursorCrypto {

    static final class CipherText {
        private final byte[] data;

        CipherText(InputStream is) throws IOException {
            data = is.readAllBytes();
        }

        byte[] getData() {
            return data;
        }
    }

    // Returns the 16 IV bytes followed by the key bytes.
    static byte[] decodeKey(String key) {
        String[] parts = key.split(":");
        byte[] iv = Base64.decode(parts[0], Base64.DEFAULT);
        byte[] secret = Base64.decode(parts[1], Base64.DEFAULT);
        byte[] ivAndKey = new byte[iv.length + secret.length];
        System.arraycopy(iv, 0, ivAndKey, 0, iv.length);
        System.arraycopy(secret, 0, ivAndKey, iv.length, secret.length);
        return ivAndKey;
    }

    static byte[] decrypt(CipherText cipherText, byte[] ivAndKey) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(ivAndKey, 16, ivAndKey.length - 16, "AES"),
                new IvParameterSpec(ivAndKey, 0, 16));
        return cipher.doFinal(cipherText.getData());
    }
}
