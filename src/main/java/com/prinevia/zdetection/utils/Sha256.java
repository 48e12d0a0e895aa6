package com.prinevia.zdetection.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.internal.ZDetectionInternal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * SHA-256 helpers that return an empty array on failure instead of throwing.
 */
public class Sha256 {
    /**
     * Converts a byte[] into a hex string with ascii characters (i.e. [ a byte [0x0A] will be converted into 0a string instead of a new line
     * character
     */
    public static String convertToHex(byte[] data) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // Masking with 0xFF maps a negative byte to 0..255, so -1 gives "ff" rather than
            // "ffffffff".
            String base = Integer.toHexString(data[i] & 0xFF);
            // Pads to two characters per byte, so a 32-byte digest always yields 64 characters.
            while (base.length() < 2) {
                base = "0" + base;
            }
            buf.append(base);
        }
        return (buf.toString());
    }

    /**
     * Converts a byte[] into a hex string without zero-padding each byte (i.e. a byte [0x0A] will be converted into the string a)
     */
    public static String convertToHexDropFirst0(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            buf.append(Integer.toHexString(data[i] & 0xFF));
        }
        return (buf.toString());
    }

    public static String hash(final Context context, final ApplicationInfo applicationInfo) {
        FileInputStream fIn = null;
        String hash = "N/A";
        try {
            // A missing file returns N/A here without attempting to hash.
            fIn = new FileInputStream(new File(applicationInfo.publicSourceDir));
        } catch (final FileNotFoundException e) {
            return hash;
        }
        try {
            // On success sha256 has already closed the stream; the finally block covers the path
            // where it did not.
            hash = sha256hex(fIn);
        } catch (final Exception e) {
        } finally {
            if (fIn != null) {
                try {
                    fIn.close();
                } catch (final Exception e2) {
                }
            }
        }
        return hash;
    }

    /**
     * Computes the sha256 digest of a file.
     * @param f file
     * @return byte array containing the digest, or an empty array if the file is missing, is a directory or cannot be read.
     */
    public static byte[] sha256(final File f) {
        try {
            // Missing files and directories return the empty array without logging.
            if (f.exists() && !f.isDirectory()) {
                final MessageDigest digest = MessageDigest.getInstance("SHA-256");
                final InputStream fis = new FileInputStream(f);
                try {
                    final byte[] buffer = new byte[8192];
                    int bytesRead;
                    // read returns -1 only at end of stream; a 0-byte read is a no-op update.
                    while ((bytesRead = fis.read(buffer)) >= 0) {
                        digest.update(buffer, 0, bytesRead);
                    }
                } finally {
                    fis.close();
                }
                return digest.digest();
            }
        } catch (final Exception e) {

            ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Error using sha256 on file " + f);

        }

        return new byte[0];
    }

    public static final byte[] sha256(final InputStream in) {
        try {
            MessageDigest digester = MessageDigest.getInstance("SHA-256");
            byte[] bytes = new byte[8192];
            boolean doMore = true;
            while (doMore) {
                final int nBytes = in.read(bytes);
                if (nBytes < 0)
                    doMore = false;
                else {
                    digester.update(bytes, 0, nBytes);
                }
            }
            // Closes the caller's stream, so it cannot be reused afterwards.
            in.close();
            return digester.digest();
        } catch (final Exception ex) {
        }
        // Any failure, including a null stream, ends here as an empty array.
        return new byte[0];
    }

    public static final byte[] sha256(final String s) {
        try {
            final MessageDigest digester = MessageDigest.getInstance("SHA-256");
            // Uses the platform default charset, so digests of non-ASCII text depend on it.
            final byte[] bytes = s.getBytes();
            digester.update(bytes, 0, bytes.length);
            return digester.digest();
        } catch (final Exception ex) {
        }
        return new byte[0];
    }

    public static final String sha256hex(final InputStream in) {
        return convertToHex(sha256(in));
    }
}
