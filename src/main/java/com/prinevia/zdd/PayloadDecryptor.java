/*
 * Turns a downloaded payload stream into plain bytes, choosing the scheme from a two-character
 * prefix of the encryption descriptor and using the text after the prefix as key material. AES
 * paths go through CursorCrypto, XOR paths reuse Base64XorCodec.xorWithKey, and compressed
 * variants then pass through ZDD.bzip2Decompress. Each path logs its timing.
 */
package com.prinevia.zdd;

import com.prinevia.zlog.ZLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PayloadDecryptor {

    private static byte[] readAll(InputStream is) throws IOException {
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        while (true) {
            int read;
            // Any non-positive count ends the loop, so the stream is read to its end. The caller
            // keeps ownership of the stream and must close it.
            if ((read = is.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            } else {
                break;
            }
        }
        byte[] bs = output.toByteArray();
        return bs;
    }

    // The prefix of the encryption string selects the scheme: "0:" plain, "1:"/"2:" AES, "3:"/"4:" XOR;
    // "2:" and "4:" are additionally bzip2-compressed.
    public static byte[] decryptPayload(final InputStream is, final String encryption) throws Exception {
        byte[] res;
        // Null, empty, the literal text "null", or a "0:" prefix all mean the bytes are returned
        // unchanged.
        if (encryption == null || encryption.isEmpty() || encryption.equalsIgnoreCase("null") || encryption.startsWith("0:")) {
            res = readAll(is);
        } else if (encryption.startsWith("2:") || encryption.startsWith("1:")) {
            CursorCrypto.CipherText cipherText = new CursorCrypto.CipherText(is);
            long start = System.currentTimeMillis();
            String string = encryption.substring(2);
            byte[] bytes = CursorCrypto.decodeKey(string);
            res = CursorCrypto.decrypt(cipherText, bytes);
            long ms = System.currentTimeMillis() - start;
            ZLog.i("FileDownloads", "AES Decrypt of " + cipherText.getData().length + "b took " + ms + "ms");
            if (encryption.startsWith("2:")) {
                res = ZDD.bzip2Decompress(res);
                // Elapsed time is measured from the same start, so it includes the decrypt step.
                long msd = System.currentTimeMillis() - start;
                ZLog.i("FileDownloads", "AES Decrypt and decompress of " + cipherText.getData().length + "b took " + msd + "ms");
            }
        } else if (!encryption.startsWith("3:") && !encryption.startsWith("4:")) {
            throw new Exception("Cannot handle decrypting encryption: " + encryption);
        } else {
            byte[] bs = readAll(is);
            final long start = System.currentTimeMillis();
            Base64XorCodec.xorWithKey(bs, encryption.substring(2));
            long ms = System.currentTimeMillis() - start;
            ZLog.i("FileDownloads", "XOR Decrypt of " + bs.length + "b took " + ms + "ms");
            res = bs;
            if (encryption.startsWith("4:")) {
                res = ZDD.bzip2Decompress(bs);
            }
            long msd = System.currentTimeMillis() - start;
            // For "3:", res is the XOR output itself, so the reported size is the decrypted
            // length.
            ZLog.i("FileDownloads", "XOR Decrypt and decompress of " + res.length + "b took " + msd + "ms");
        }
        return res;
    }
}
