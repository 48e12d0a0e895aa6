/*
 * Static helpers for AES-CBC encryption and decryption, a hand-written Base64 codec, and
 * SHA-256/MD5 digests of byte ranges and files. aes_encrypt and aes_decrypt derive a 32-byte key
 * and a 16-byte IV from a password and an 8-byte salt through EVP_BytesToKey. encrypt and decrypt
 * form a pair: encrypt puts a random IV in front of the ciphertext and Base64-encodes the result
 * with base64_encode, and decrypt reverses this with base64_decode; both get their key from the
 * sha256 helper. decrypt_config instead reads a salt from its decoded input and builds a
 * password-based key through the "BC" provider. The encryption, decryption and hashing methods
 * catch their own exceptions, log them, and return an empty array, an empty string or a default
 * digest object instead of throwing; getSHA256Chars returns null instead.
 */
package com.prinevia.zips;

import android.util.Base64;

import com.prinevia.common.logging.LogHelper;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.internal.ZDetectionLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

@SuppressWarnings("unused")
public class ZIAPAndroidInterface {
    public static final String LOG_TAG = "ZIAPAndroidInterface";

    public static ZIAPAndroidInterface local;
    /**
     * 64 bytes is the input block size of both MD5 and SHA-1; it is used only to size the first
     * scratch buffer in EVP_BytesToKey.
     */
    private static final int CC_MD5_BLOCK_BYTES = 64;
    private static final int CC_SHA1_BLOCK_BYTES = 64;
    /**
     * Chunk size for the streaming reads in getFileHashChars.
     */
    static final int bufLen = 8192;

    /**
     * 32-byte keys select AES-256 in aes_encrypt and aes_decrypt.
     */
    private static int EVP_KEY_LENGTH = 32;
    private static int EVP_IV_LENGTH = 16;
    /**
     * Length of the IV prefix in the encrypt/decrypt format, and also the number of hex characters
     * sha256 keeps as the key.
     */
    private static int IV_LENGTH = 16;
    /**
     * Number of digest bytes rendered as two hex characters each, giving 64-character hash
     * strings.
     */
    private static int SHA256_DIGEST_LENGTH = 32;

    /**
     * EVP_BytesToKey hashes exactly this many salt bytes, and decrypt_config copies this many
     * bytes from offset 8 of its input.
     */
    public static final int ZSALT_LEN = 8;

    /**
     * Standard Base64 alphabet; a character's index in this string is its 6-bit value, so 'T' maps
     * to 19 and '/' to 63.
     */
    private static String base64_chars =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
                    "abcdefghijklmnopqrstuvwxyz" +
                    "0123456789+/";

    /**
     * Each label is passed to MessageDigest.getInstance; in the standard Java names "SHA" means
     * SHA-1, whose digest is 20 bytes.
     */
    public enum DigestAlgorithm {
        EVP_MD5("MD5"),
        EVP_SHA("SHA");

        private final String label;

        DigestAlgorithm(String label) {
            this.label = label;
        }

        String getLabel() {
            return label;
        }

    }

    /* Derive the key and the IV from the given data and salt.  The first
     * 'key_len' bytes are put in key and (if 'iv_len' is not zero) the next
     * 'iv_len' bytes go into iv (the IV considered as output parameter
     * because the handling of an IV in a PKCS#5 context is typically more
     * complex than this (e.g. the IV depends on the data encrypted in the
     * first block). Return the size of the generated key in bytes.
     */
    public static int EVP_BytesToKey(DigestAlgorithm digest_algorithm, /* hash algorithm to use for derivation */
                                     int key_len,         /* length of key to derive (in bytes) */
                                     int iv_len,          /* length of IV to derive (in bytes) */
                                     byte[] salt,          /* salt to concatenate to data*/
                                     byte[] data,         /* data to derive parameters from (password) */
                                     int datal,            /* length if data */
                                     int count,            /* iteration count */
                                     byte[] key,           /* out: generated key */
                                     byte[] iv)           /* out: generated iv */
            throws NoSuchAlgorithmException {

        // Placeholder buffer: it is replaced by the first digest before any read, because the
        // previous digest is fed in only from the second round on.
        byte[] mdbuf = new byte[getMDBlockSize(digest_algorithm)];
        int addmd = 0;
        int keyptr = 0;
        int ivptr = 0;
        int mds = 0;
        // The return value is always the requested key length, even when the loop stops early or
        // the key array is empty.
        int rv = key_len;

        // With empty data the method returns at once and leaves key and iv untouched.
        if (data.length == 0)
            return rv;

        MessageDigest mdctx = MessageDigest.getInstance(digest_algorithm.getLabel());
        for (; ; ) {
            // From the second round on, the previous round's digest is hashed before data and
            // salt, so each round chains onto the last.
            if (addmd++ > 0)
                mdctx.update(mdbuf, 0, mds);
            mdctx.update(data, 0, datal);
            if (salt != null)
                mdctx.update(salt, 0, ZSALT_LEN);

            mdbuf = mdctx.digest();
            mds = mdctx.getDigestLength();

            // Rehashes the digest count - 1 more times; the AES helpers pass 5, so each round
            // applies five hashes in all.
            for (int ii = 1; ii < count; ii++) {
                mdctx.reset();
                mdctx.update(mdbuf, 0, mds);
                mdbuf = mdctx.digest();
                mds = mdctx.getDigestLength();
            }

            int ivp = 0;

            int ij;

            // Key bytes are filled first from the start of each digest; ivp records where in this
            // digest the key stopped, so the IV continues from there.
            if (key_len > 0) {
                ij = 0;
                while (key_len != 0 && ij != mds) {
                    // An empty key array still consumes key_len, so the following IV bytes come
                    // from the same digest positions as when a key is stored.
                    if (key.length >0) {
                        key[keyptr] = mdbuf[ij];
                        ++keyptr;
                    }
                    --key_len;
                    ++ij;
                }
                ivp = ij;
            }

            /* prevents reading past the digest when the IV needs more bytes than remain in mdbuf */
            if (iv_len > 0 && ivp != mds) {
                ij = ivp;
                while (iv_len != 0 && ij != mds) {
                    if (iv.length >0) {
                        iv[ivptr] = mdbuf[ij];
                        ++ivptr;
                    }
                    --iv_len;
                    ++ij;
                }
            }

            // The loop ends only when both outputs are full; otherwise another chained round is
            // computed.
            if (key_len == 0 && iv_len == 0)
                return rv;
        }
    }

    /**
     * Decrypts the first len bytes of cryptoBytes with AES-256-CBC and PKCS#5 padding, using a key
     * and IV derived from the first keylen bytes of key and the 8-byte salt.
     */
    public static byte[] aes_decrypt(byte[] key,
                                     int keylen,
                                     byte[] salt,
                                     byte[] cryptoBytes,
                                     int len) {
        byte[] decryptedBytes = null;
        try {
            byte[] localKey = new byte[EVP_KEY_LENGTH];
            byte[] localInitVector = new byte[EVP_IV_LENGTH];

            LogHelper.log(LOG_TAG, "aes_decrypt: keylen=" + keylen);

            // Must use the same algorithm, salt, lengths and iteration count as aes_encrypt, or
            // the derived key and IV differ and padding removal fails.
            EVP_BytesToKey(DigestAlgorithm.EVP_SHA,
                    EVP_KEY_LENGTH,
                    EVP_IV_LENGTH,
                    salt,
                    key,
                    keylen,
                    5,
                    localKey,
                    localInitVector);

            SecretKeySpec secretKey = new SecretKeySpec(localKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(localInitVector));

            // A wrong key, salt or corrupt input usually ends here with a padding exception, which
            // the catch turns into an empty result.
            decryptedBytes = cipher.doFinal(cryptoBytes, 0, len);
        } catch (Exception ex) {
            LogHelper.logException(LOG_TAG + " aes_decrypt Exception occurred: ", ex);
            ZDetectionLogger.log(ZLogLevel.DEBUG, "aes_decrypt Error");
        }

        LogHelper.log(LOG_TAG, "aes_decrypt: decryptedBytes=" + decryptedBytes + ", len=" + (decryptedBytes == null ? 0 : decryptedBytes.length));

        // Callers get an empty array rather than null on any failure, so a zero-length result can
        // mean an error or empty plaintext.
        if (decryptedBytes == null)
            decryptedBytes = new byte[0];

        return decryptedBytes;
    }

    /**
     * Encrypts the first len bytes of cryptoBytes; the mirror of aes_decrypt with the same key and
     * IV derivation.
     */
    public static byte[] aes_encrypt(byte[] key,
                                     int keylen,
                                     byte[] salt,
                                     byte[] cryptoBytes,
                                     int len) {
        byte[] encryptedBytes = null;
        try {
            byte[] localKey = new byte[EVP_KEY_LENGTH];
            byte[] localInitVector = new byte[EVP_IV_LENGTH];

            LogHelper.log(LOG_TAG, "aes_encrypt: keylen=" + keylen);

            EVP_BytesToKey(DigestAlgorithm.EVP_SHA,
                    EVP_KEY_LENGTH,
                    EVP_IV_LENGTH,
                    salt,
                    key,
                    keylen,
                    5,
                    localKey,
                    localInitVector);

            SecretKeySpec secretKey = new SecretKeySpec(localKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(localInitVector));

            // The output is padded to whole 16-byte blocks, so 5 input bytes give 16 output bytes
            // and 16 input bytes give 32.
            encryptedBytes = cipher.doFinal(cryptoBytes, 0, len);
        } catch (Exception ex) {
            LogHelper.logException(LOG_TAG + " aes_encrypt Exception occurred: ", ex);
            ZDetectionLogger.log(ZLogLevel.DEBUG, "aes_encrypt Error");
        }

        // Replacing null before logging means the logged length is 0 only for a failed call.
        if (encryptedBytes == null)
            encryptedBytes = new byte[0];

        LogHelper.log(LOG_TAG, "aes_encrypt: encryptedBytes=" + encryptedBytes + ", len=" + (encryptedBytes == null ? 0 : encryptedBytes.length));
        return encryptedBytes;
    }

    /**
     * Decodes standard Base64 text four characters at a time into three bytes each, using the
     * alphabet index of each character.
     */
    static byte[] base64_decode(String encoded_string) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        int in_len = encoded_string.length();
        int i = 0;
        int in_ = 0;

        byte[] char_array_4 = new byte[4];
        byte[] char_array_3 = new byte[3];

        // Decoding stops at the first '=' or at the first character is_base64 rejects, such as a
        // newline, so anything after it is silently ignored.
        while (in_len-- > 0 && (encoded_string.charAt(in_) != '=') && is_base64((byte) encoded_string.charAt(in_))) {
            char_array_4[i++] = (byte) encoded_string.charAt(in_);
            in_++;
            if (i == 4) {
                for (i = 0; i < 4; i++) {
                    // Converts each character to its 6-bit value; "TWFu" becomes 19, 22, 5, 46.
                    char_array_4[i] = (byte) base64_chars.indexOf(char_array_4[i]);
                }

                // Regroups four 6-bit values into three bytes; 19, 22, 5, 46 give 77, 97, 110,
                // which is "Man".
                char_array_3[0] = (byte) ((char_array_4[0] << 2) + ((char_array_4[1] & 0x30) >> 4));
                char_array_3[1] = (byte) (((char_array_4[1] & 0xf) << 4) + ((char_array_4[2] & 0x3c) >> 2));
                char_array_3[2] = (byte) (((char_array_4[2] & 0x3) << 6) + char_array_4[3]);

                for (i = 0; i < 3; i++)
                    os.write(char_array_3[i]);
                i = 0;
            }
        }

        // A trailing group of i characters (2 or 3) carries i - 1 bytes, so "TWE=" stops at '='
        // with i = 3 and yields the two bytes of "Ma".
        if (i > 0) {
            for (int j = i; j < 4; j++)
                char_array_4[j] = 0;

            for (int j = 0; j < 4; j++)
                char_array_4[j] = (byte) base64_chars.indexOf(char_array_4[j]);

            char_array_3[0] = (byte) ((char_array_4[0] << 2) + ((char_array_4[1] & 0x30) >> 4));
            char_array_3[1] = (byte) (((char_array_4[1] & 0xf) << 4) + ((char_array_4[2] & 0x3c) >> 2));
            char_array_3[2] = (byte) (((char_array_4[2] & 0x3) << 6) + char_array_4[3]);

            // Only bytes built solely from real characters are written, so the zeroed padding
            // slots never reach the output.
            for (int j = 0; j < i - 1; j++)
                os.write(char_array_3[j]);
        }
        os.close();
        return os.toByteArray();
    }

    /**
     * Encodes the first in_len bytes of bytesToEncode as Base64 with '=' padding, three bytes to
     * four characters.
     */
    public static String base64_encode(byte[] bytesToEncode, int in_len) {

        StringBuilder ret = new StringBuilder();
        int i = 0;
        int j = 0;
        byte[] char_array_3 = new byte[3];
        byte[] char_array_4 = new byte[4];

        int temp_i = 0;

        while (in_len-- > 0) {
            char_array_3[i++] = bytesToEncode[temp_i++];
            if (i == 3) {
                // Splits three bytes into four 6-bit values; masks are applied so sign-extended
                // negative bytes do not leak extra bits.
                char_array_4[0] = (byte) ((char_array_3[0] & 0xfc) >> 2);
                char_array_4[1] = (byte) (((char_array_3[0] & 0x03) << 4) + ((char_array_3[1] & 0xf0) >> 4));
                char_array_4[2] = (byte) (((char_array_3[1] & 0x0f) << 2) + ((char_array_3[2] & 0xc0) >> 6));
                char_array_4[3] = (byte) (char_array_3[2] & 0x3f);

                for (i = 0; i < 4; i++)
                    ret.append(base64_chars.charAt(char_array_4[i]));
                i = 0;
            }
        }

        // A trailing group of 1 or 2 bytes gives i + 1 characters plus 3 - i '=' signs, so one
        // byte becomes two characters and "==".
        if (i > 0) {
            for (j = i; j < 3; j++)
                char_array_3[j] = 0;

            char_array_4[0] = (byte) ((char_array_3[0] & 0xfc) >> 2);
            char_array_4[1] = (byte) (((char_array_3[0] & 0x03) << 4) + ((char_array_3[1] & 0xf0) >> 4));
            char_array_4[2] = (byte) (((char_array_3[1] & 0x0f) << 2) + ((char_array_3[2] & 0xc0) >> 6));
            char_array_4[3] = (byte) (char_array_3[2] & 0x3f);

            for (j = 0; j < i + 1; j++)
                ret.append(base64_chars.charAt(char_array_4[j]));

            while ((i++ < 3))
                ret.append('=');
        }
        return ret.toString();
    }

    /**
     * Reverses encrypt: the text is Base64-decoded, the first 16 bytes are used as the IV and the
     * rest is the ciphertext, under the key from sha256(key).
     */
    public static byte[] decrypt(byte[] config_bytes,
                                 String key) {
        byte[] decoded = null;
        LogHelper.log(LOG_TAG, "decrypt: data=" + config_bytes);
        try {
            // The bytes are turned into a String with the platform default charset before
            // decoding; Base64 text is ASCII, so this works for well-formed input.
            byte[] decode_bytes = base64_decode(new String(config_bytes, 0, config_bytes.length));

            byte[] hash = sha256(key);

            SecretKey k = new SecretKeySpec(hash, "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Input that decodes to fewer than 16 bytes makes IvParameterSpec throw, which is
            // caught and gives an empty result.
            cipher.init(Cipher.DECRYPT_MODE, k,
                    new IvParameterSpec(decode_bytes, 0, IV_LENGTH));

            decoded = cipher.doFinal(Arrays.copyOfRange(decode_bytes, IV_LENGTH, decode_bytes.length));

        } catch (Exception ex) {
            LogHelper.logException(LOG_TAG + " decrypt Exception occurred: ", ex);
            ZDetectionLogger.log(ZLogLevel.DEBUG, "decrypt Error");
        }
        if (decoded == null)
            decoded = new byte[0];

        return decoded;
    }

    /**
     * Decodes with the Android Base64 decoder and expects a layout where bytes 8 to 15 hold the
     * salt and the ciphertext starts at offset 16; the first 8 bytes are not read.
     */
    public static byte[] decrypt_config(byte[] config_bytes,
                                        String key) {
        byte[] decoded = null;

        LogHelper.log(LOG_TAG, "decrypt_config: data=" + config_bytes);
        try {
            byte[] decode_bytes = android.util.Base64.decode(config_bytes, Base64.DEFAULT);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");

            byte[] zsalt = new byte[ZSALT_LEN];
            System.arraycopy(decode_bytes, 8, zsalt, 0, ZSALT_LEN);
            // The key comes from the "BC" provider's password-based scheme with 256-bit AES, so
            // this method depends on that provider being registered.
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWITHMD5AND256BITAES-CBC-OPENSSL", "BC");

            //PBE key with 100 iterations:
            PBEKeySpec spec = new PBEKeySpec(key.toCharArray(), zsalt, 100);
            SecretKey pbeKey = factory.generateSecret(spec);

            //Cipher Initialization
            cipher.init(Cipher.DECRYPT_MODE, pbeKey);
            // The cipher is initialized from the PBE key alone, so no IV is taken from the input
            // data.
            decoded = cipher.doFinal(decode_bytes, 16, decode_bytes.length-16);
        } catch (Exception ex) {
            LogHelper.logException(LOG_TAG + " decrypt_config Exception occurred: ", ex);
            ZDetectionLogger.log(ZLogLevel.DEBUG, "decrypt_config Error");
        }
        if (decoded == null)
            decoded = new byte[0];

        return decoded;
    }

    /**
     * Produces Base64 text of a random 16-byte IV followed by the AES-CBC ciphertext of
     * config_bytes, the format decrypt expects; returns an empty string on failure.
     */
    public static String encrypt(byte[] config_bytes,
                                 String key) {
        String encoded_string = "";
        LogHelper.log(LOG_TAG, "crypt");
        try {
            byte[] hash = sha256(key);

            SecretKey k = new SecretKeySpec(hash, "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            // The cipher block size for AES is 16, equal to IV_LENGTH, so getZBytes writes the
            // whole IV.
            final byte[] iv = new byte[cipher.getBlockSize()];
            // A fresh random IV per call means the same input and key give different output each
            // time.
            new SecureRandom().nextBytes(iv);

            IvParameterSpec ivParams = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, k, ivParams);

            byte[] encrypted_bytes = cipher.doFinal(config_bytes);
            byte[] zipsBytes = getZBytes(ivParams.getIV(), encrypted_bytes);

            LogHelper.log(LOG_TAG, "crypt: got encrypted bytes");

            encoded_string = base64_encode(zipsBytes, zipsBytes.length);

            LogHelper.log(LOG_TAG, "crypt: got base64 bytes");

        } catch (Exception ex) {
            LogHelper.logException(LOG_TAG + " encrypt Exception occurred: ", ex);
            ZDetectionLogger.log(ZLogLevel.DEBUG, "encrypt Error");
        }
        return encoded_string;
    }

    /**
     * Returns the lowercase hex SHA-256 of a file's whole content, or an empty string when the
     * path is missing, is a directory or cannot be read.
     */
    public static String getFileHash(String fileName) {
        String digest = "";
        try {
            File file = new File(fileName);
            if (!file.exists() || file.isDirectory()) {
                LogHelper.warn(LOG_TAG, "getFileHash: file does not exist." + fileName);
                return digest;
            }
            // The file length is cast to int and the content is read into a buffer of that size
            // with a single read call.
            int size = (int) file.length();
            FileInputStream fi = new FileInputStream(file);

            byte[] filebytes = new byte[size];
            fi.read(filebytes, 0, size);
            fi.close();

            MessageDigest shaDigest = MessageDigest.getInstance("SHA256");
            shaDigest.update(filebytes, 0, size);
            byte[] hashBytes = shaDigest.digest();
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < SHA256_DIGEST_LENGTH; i++) {
                sb.append(String.format("%02x", hashBytes[i]));
            }

            digest = sb.toString();
        } catch (Exception ex) {
            LogHelper.logException(LOG_TAG + " getFileHash Exception occurred: ", ex);
            ZDetectionLogger.log(ZLogLevel.DEBUG, "getFileHash Error " + fileName);
        }

        return digest;
    }

    /**
     * Streams a file in 8 KB chunks, feeding each chunk to SHA-256, MD5 and a running CRC value,
     * and stores the size and all three results in the returned object.
     */
    public static ZIAPFileDigest getFileHashChars(String fileName) {
        ZIAPFileDigest zd = new ZIAPFileDigest();
        try {
            File file = new File(fileName);

            if (!file.exists()) {
                LogHelper.warn(LOG_TAG, "getFileHashChars: file doex not exist." + fileName);
                // For a missing file the object is returned as newly constructed, with none of its
                // fields set here.
                return zd;
            }

            int size = (int) file.length();
            FileInputStream fi = new FileInputStream(file);

            byte[] buffer = new byte[bufLen];
            MessageDigest shaDigest = MessageDigest.getInstance("SHA256");
            MessageDigest md5Digest = MessageDigest.getInstance("MD5");
            int len;
            int crc = 0;

            while ((len = fi.read(buffer, 0, bufLen)) > 0) {
                shaDigest.update(buffer, 0, len);
                md5Digest.update(buffer, 0, len);
                // The value returned for each chunk is passed back in for the next one, starting
                // from 0, so the CRC covers the whole file.
                crc = zCRC16.crc16(buffer, len, crc);
            }

            fi.close();
            zd._size = size;
            zd._digest = shaDigest.digest();
            zd._md5Digest = md5Digest.digest();
            zd._crc16 = crc;
            LogHelper.log(LOG_TAG, "getFileHashChars: fileName=" + fileName + ", crc=" + zd._crc16);
        } catch (Exception ex) {
            LogHelper.logException(LOG_TAG + " getFileHashChars Exception occurred: ", ex);
            ZDetectionLogger.log(ZLogLevel.DEBUG, "getFileHashChars Error");
        }
        return zd;
    }

    /**
     * Both supported algorithms map to 64; any other value would give 0 after a warning.
     */
    private static int getMDBlockSize(DigestAlgorithm digest_algorithm) {
        int iRet = 0;
        switch (digest_algorithm) {
            case EVP_MD5:
                iRet = CC_MD5_BLOCK_BYTES;
                break;
            case EVP_SHA:
                iRet = CC_SHA1_BLOCK_BYTES;
                break;
            default:
                LogHelper.warn(LOG_TAG, "Unknow type: " + digest_algorithm);
                break;
        }
        return iRet;
    }

    /**
     * Returns the raw 32-byte SHA-256 of the first passwordLen bytes of pBytes, or null if hashing
     * fails.
     */
    public static byte[] getSHA256Chars(byte[] pBytes, int passwordLen) {
        byte[] digest = null;

        try {
            LogHelper.log(LOG_TAG, "getSHA256Chars=" + passwordLen);

            MessageDigest shaDigest = MessageDigest.getInstance("SHA256");
            shaDigest.update(pBytes, 0, passwordLen);
            digest = shaDigest.digest();
        } catch (Exception ex) {
            LogHelper.logException(LOG_TAG + " getSHA256Chars Exception occurred: ", ex);
            ZDetectionLogger.log(ZLogLevel.DEBUG, "getSHA256Chars Error");
        }

        return digest;
    }

    /**
     * Same digest as getSHA256Chars but returned as 64 lowercase hex characters, or an empty
     * string on failure.
     */
    public static String getSHA256Hash(byte[] pBytes, int passwordLen) {
        String retDigest = "";
        try {
            LogHelper.log(LOG_TAG, "getSHA256Hash=" + passwordLen);

            MessageDigest shaDigest = MessageDigest.getInstance("SHA256");
            shaDigest.update(pBytes, 0, passwordLen);
            byte[] digest = shaDigest.digest();

            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < SHA256_DIGEST_LENGTH; i++) {
                sb.append(String.format("%02x", digest[i]));
            }

            retDigest = sb.toString();
        } catch (Exception ex) {
            LogHelper.logException(LOG_TAG + " Exception occurred: ", ex);
            ZDetectionLogger.log(ZLogLevel.DEBUG, "getSHA256Hash Error");
        }
        return retDigest;
    }

    /**
     * Writes the first IV_LENGTH bytes of the IV, then all ciphertext bytes; the IV must hold at
     * least 16 bytes.
     */
    private static byte[] getZBytes(byte[] ivParams, byte[] encrypted_bytes) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(ivParams, 0, IV_LENGTH);
        bos.write(encrypted_bytes, 0, encrypted_bytes.length);
        return bos.toByteArray();
    }

    /**
     * Accepts letters, digits, '+' and '/'; since callers cast characters to byte first, only the
     * low 8 bits of each character are tested.
     */
    static boolean is_base64(byte c) {
        return Character.isDigit(c) || Character.isLetter(c)
                || c == '+' || c == '/';
    }

    /**
     * Hashes the string's bytes in the platform default charset with SHA-256 and renders all 32
     * digest bytes as lowercase hex.
     */
    private static byte[] sha256(String s) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(s.getBytes());
        byte[] d = digest.digest();
        final StringBuilder sb = new StringBuilder();

        for (int i = 0; i < SHA256_DIGEST_LENGTH; i++) {
            sb.append(String.format("%02x", d[i]));
        }

        // the AES key is the first IV_LENGTH bytes of the hex string, not of the raw digest
        return Arrays.copyOfRange(sb.toString().getBytes(), 0, IV_LENGTH);
    }
}
