/*
 * Parses certificate bytes into an X.509 certificate and pulls out its raw key material, either
 * the RSA modulus or the DSA Y value with leading zero bytes stripped, plus the subject name, into
 * a ZIAPSignature. Failures are logged and yield null rather than an exception.
 */
package com.prinevia.zips;

import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zlog.ZLog;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

public class ZIAPSignatureParser {
    private static String tag = "ZIAPSignatureParser";

    public static ZIAPSignature getPublicKey(byte[] certByte) {
        ZLog.d(tag, "getPublicKey=" + certByte.length);

        PublicKey key = null;
        ZIAPSignature signature = null;
        X509Certificate cert = null;
        CertificateFactory certificateFactory = null;
        //
        // Try the default provider first, then the BC provider.
        //
        for (int i = 0; ; i++) {
            try {
                // Pass 0 uses the default provider. Pass 1 retries with BC, but only when pass 0
                // produced no certificate and the default provider isn't already BC.
                if (i > 0) {
                    ZLog.d(tag, "getPublicKey: using BC instance.");
                    certificateFactory = CertificateFactory.getInstance("X.509", "BC");
                } else {
                    certificateFactory = CertificateFactory.getInstance("X.509");
                }

                cert = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(certByte));
            } catch (Exception e) {
                // A parse failure only logs, leaving cert null for the break test and the later
                // null handling.
                ZLog.e(tag, "getPublicKey: generating cert failed: " + e);
            }

            // Breaking from the loop if we do not want to use BC. Or when the
            // provider is already BC.
            if (i >= 1 || cert != null || certificateFactory.getProvider().getName().equals("BC"))
                break;
        }

        try {
            // If both passes failed, cert is null here and the exception is caught below, so the
            // method returns null.
            PublicKey publicKey = cert.getPublicKey();
            byte[] keyEnc = null;
            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKey.getEncoded());
            KeyFactory keyFactory = KeyFactory.getInstance(publicKey.getAlgorithm());

            // Any algorithm other than RSA or DSA leaves keyEnc null, so the signature is still
            // built but its publicKey is null.
            if (publicKey.getAlgorithm().compareTo("RSA") != 0) {
                if (publicKey.getAlgorithm().compareTo("DSA") == 0) {
                    key = keyFactory.generatePublic(publicKeySpec);
                    DSAPublicKey keyDSA = (DSAPublicKey) key;
                    keyEnc = keyDSA.getY().toByteArray();
                }
            } else {
                key = keyFactory.generatePublic(publicKeySpec);
                RSAPublicKey keyRSA = (RSAPublicKey) key;
                // toByteArray is two's complement, so a modulus with its top bit set gains a
                // leading 0x00 sign byte, which removeZeros strips.
                keyEnc = keyRSA.getModulus().toByteArray();
            }

            signature = new ZIAPSignature();
            signature.publicKey = removeZeros(keyEnc);
            signature.subjectName = cert.getSubjectDN().toString();
        } catch (Exception e) {
            ZDetectionInternal.logEvent(ZLogLevel.DEBUG,
                    "getPublicKey: exception occurred");
        }
        return signature;
    }

    /**
     * For example, {0,0,5,7} becomes {5,7} and an all-zero input becomes empty. Input with no
     * leading zero is returned as the same array.
     */
    public static byte[] removeZeros(byte[] src) {
        if (src == null) {
            return src;
        }

        int i;
        for (i = 0; i < src.length; i++)
            if (src[i] != 0) {
                break;
            }

        if (i > 0)
            return Arrays.copyOfRange(src, i, src.length);
        else
            return src;
    }
}
