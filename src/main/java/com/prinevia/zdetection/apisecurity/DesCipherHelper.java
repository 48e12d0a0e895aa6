package com.prinevia.zdetection.apisecurity;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.prinevia.zlog.ZLog;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * DesCipherHelper encrypts and decrypts strings with DES, keeping generated keys in
 * shared preferences.
 */
public class DesCipherHelper {
    private static final String cipherTransform;

    static {
        cipherTransform = deobfuscateString("EhY0QQwXEh4dHRA0Wx80NVUkODQ=", "VSgnOUQ1MS");
    }

    public static String decrypt(SecretKey key, String _v2Data) throws Exception {
        int numPadBytes = 0;
        try {
            Cipher cipher = Cipher.getInstance(cipherTransform);

            // Version 2 data carries a "v2m" prefix and its first 8 bytes serve as the IV
            if (_v2Data.startsWith("v2m")) {
                // Skip the version string
                _v2Data = _v2Data.substring(3);
                numPadBytes = 8;
            }

            // decode the String into a byte[]
            byte[] encryptedPasswordBlob = Base64.decode(_v2Data.getBytes(), Base64.DEFAULT);

            // initialize the Cipher object with key, initVector and opmode
            IvParameterSpec ivSpec = createIvSpec(encryptedPasswordBlob, numPadBytes, cipher.getBlockSize());
            cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);

            // the first numPadBytes bytes were used as the IV, so only the rest is decrypted
            byte[] encryptedPasswordBlobSublist = Arrays.copyOfRange(encryptedPasswordBlob, numPadBytes, encryptedPasswordBlob.length);
            String original = new String(cipher.doFinal(encryptedPasswordBlobSublist));
            return original;

        } catch (Exception e) {
            logDebug("decrypt exception: " + e);
            throw e;
        }
    }

    // XORs the Base64-decoded bytes with the key bytes
    private static String deobfuscateString(String obfusString, String key) {
        byte[] obfusByteArray = Base64.decode(obfusString, Base64.DEFAULT);
        byte[] keyByteArray = key.getBytes();
        for (int arrayCount = 0; arrayCount < obfusByteArray.length; arrayCount++) {
            obfusByteArray[arrayCount] = (byte) (obfusByteArray[arrayCount] ^ keyByteArray[arrayCount % (keyByteArray.length - 1)]);
        }
        String rtnString = new String(obfusByteArray);
        return rtnString;
    }

    public static SecretKey getSecretKey(Context context, String key) {
        SharedPreferences pref;
        String value;

        try {
            pref = context.getSharedPreferences("trm", Context.MODE_PRIVATE);

            value = pref.getString(key, "");
            if (!TextUtils.isEmpty(value)) {
                byte[] key_byteArray = Base64.decode(value, Base64.DEFAULT);
                return new SecretKeySpec(key_byteArray, "DES");
            } else {
                // no saved key yet, so generate and store a new one
                KeyGenerator keygen = KeyGenerator.getInstance("DES");
                SecretKey secretKey = keygen.generateKey();

                String stringKey = Base64.encodeToString(secretKey.getEncoded(), Base64.DEFAULT);
                pref.edit().putString(key, stringKey).apply();
                logDebug("\tSaved key new key.");
                return secretKey;
            }
        } catch (Exception e) {
            logDebug("Exception: " + e);
        }
        logDebug("getSecretKey: returning null for value " + key);
        return null;
    }

    private static IvParameterSpec newRandomIv(int sizeBytes) {
        final byte[] ivBytes = new byte[sizeBytes];
        new SecureRandom().nextBytes(ivBytes);
        IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
        return ivSpec;
    }

    private static IvParameterSpec createIvSpec(byte[] bytes, int paddingSize, int sizeBytes) {
        if (paddingSize > 0) {
            // Create a new IvParameterSpec from the given bytes, but only using the
            // first 'paddingSize' bytes.
            return new IvParameterSpec(bytes, 0, paddingSize);
        }

        return new IvParameterSpec(new byte[sizeBytes]);
    }

    private static void logDebug(String message) {
        ZLog.i("EncryptDecryptStringWithDES: " + message);
    }

    public static String encrypt(SecretKey key, String data) throws Exception {
        try {
            Cipher cipher = Cipher.getInstance(cipherTransform);

            // a random iv vector is used for each encryption
            final IvParameterSpec randIv = newRandomIv(cipher.getBlockSize());

            ByteArrayOutputStream dataBao = new ByteArrayOutputStream();

            // the first 8 bytes of the iv are prepended to the data; on decryption the first
            // encrypted block then acts as the iv for the rest
            dataBao.write(randIv.getIV(), 0, 8);
            dataBao.write(data.getBytes(), 0, data.getBytes().length);

            // initialize the Cipher object with key, initVector and opmode
            cipher.init(Cipher.ENCRYPT_MODE, key, randIv);

            String rtn = "v2m" + Base64.encodeToString(cipher.doFinal(dataBao.toByteArray()), Base64.DEFAULT);

            return rtn;
        } catch (Exception e) {
            logDebug("encrypt: " + e);
            throw e;
        }
    }
}
