package com.prinevia.zdd.functions;

import android.content.Context;
import android.util.Base64;

import com.prinevia.zdd.PayloadDecryptor;
import com.prinevia.zdd.ZDD;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Exposes hashing, certificate public-key extraction and file decryption to ZDD as numbered JSON
 * functions.
 */
public class CryptoFunctions extends JsonCommand {
    public CryptoFunctions(Context context) {
        super(context);
    }

    @Override
    public void register(ZDD zdd) {
        // LDelegate routes 0x23 to sha256Arguments; the other three relays are bound to this
        // instance the same way.
        ZDD.registerFunction(0x23, new LDelegate(this));
        ZDD.registerFunction(0x8e, new LRelayF(this));
        ZDD.registerFunction(0x8f, new LRelay(this));
        ZDD.registerFunction(0xa7, new UDelegate(this));
    }


    Object sha256Arguments(JSONArray args) throws Exception {
        String src = optString(args, 0);
        // A missing flag defaults to true, so input is treated as Base64; md5Arguments defaults
        // the same flag to false.
        boolean base64 = args.optBoolean(1, true);
        return sha256Of(src,base64);
    }
    Object parseCertificateArgs(JSONArray args) throws Exception {
        String cert;
        boolean isBase64;
        // Argument order is the reverse of the hash functions: index 0 is the flag, index 1 the
        // certificate text. The flag is passed on as getRaw.
        cert = optString(args, 1);
        isBase64 = args.optBoolean(0, false);
        return encodePublicKey(cert,isBase64);

    }
    public static String md5Of(String src, boolean base64) throws NoSuchAlgorithmException {
        // Base64 input hashes the decoded bytes; otherwise the string's bytes in the platform
        // default charset are hashed.
        if (base64)
            return md5Base64(Base64.decode(src, android.util.Base64.DEFAULT));
        return md5Base64(src.getBytes());
    }
    public static String sha256Of(String src, boolean base64) throws NoSuchAlgorithmException {
        if (base64)
            return sha256Base64(Base64.decode(src, android.util.Base64.DEFAULT));
        return sha256Base64(src.getBytes());
    }
    // Returns the whole encoded key when getRaw is set, otherwise the RSA modulus or DSA Y value.
    private String encodePublicKey(String cert,boolean getRaw) throws CertificateException, NoSuchProviderException {
        // Text containing the PEM header is read as-is; anything else is Base64-decoded to DER
        // first.
        ByteArrayInputStream certStream = cert.contains("BEGIN CERTIFICATE")?new ByteArrayInputStream(cert.getBytes()):new ByteArrayInputStream(Base64.decode(cert, android.util.Base64.DEFAULT));
        X509Certificate certificate;
        try {
            certificate = (X509Certificate)
                    CertificateFactory.getInstance("X509")
                            .generateCertificate(certStream);
        } catch (Exception e) {
            certificate = (X509Certificate)
                    CertificateFactory.getInstance("X509","BC")
                            .generateCertificate(certStream);
        }
        PublicKey pubKey = certificate.getPublicKey();
        if (!getRaw) {
            byte[] rawBytes;
            if (pubKey.getAlgorithm().equalsIgnoreCase("RSA") == true) {
                // toByteArray is two's-complement, so a modulus with its top bit set gains a
                // leading zero byte, e.g. a 2048-bit modulus becomes 257 bytes.
                rawBytes = ((RSAPublicKey) pubKey).getModulus().toByteArray();
            } else if (pubKey.getAlgorithm().equalsIgnoreCase("DSA")) {
                rawBytes = ((DSAPublicKey) pubKey).getY().toByteArray();
            } else {
                // Other key types fall back to the full encoded key, the same output as getRaw.
                rawBytes = pubKey.getEncoded();
            }
            // DEFAULT wraps lines at 76 characters and appends a newline, unlike the NO_WRAP
            // digests below.
            return Base64.encodeToString(rawBytes, android.util.Base64.DEFAULT);
        } else {
            return Base64.encodeToString(pubKey.getEncoded(), android.util.Base64.DEFAULT);
        }
    }
    final Object md5Arguments(JSONArray args) throws Exception {
        String src = optString(args, 0);
        boolean base64 = args.optBoolean(1, false);
        return md5Of(src, base64);
    }
    public static String sha256Base64(byte[] src) throws NoSuchAlgorithmException {
        MessageDigest mdHash256 = MessageDigest.getInstance("SHA-256");
        mdHash256.update(src, 0, src.length);
        byte[] mdbytesSHA256 = mdHash256.digest();

        // NO_WRAP gives one line: the 32-byte digest becomes 44 characters, padding included.
        return Base64.encodeToString(mdbytesSHA256, android.util.Base64.NO_WRAP);
    }
    public static String md5Base64(byte[] src) throws NoSuchAlgorithmException {
        MessageDigest mdHash2 = MessageDigest.getInstance("MD5");
        mdHash2.update(src, 0, src.length);
        byte[] mdbytes2 = mdHash2.digest();

        // The 16-byte digest becomes 24 Base64 characters on a single line.
        return Base64.encodeToString(mdbytes2, android.util.Base64.NO_WRAP);
    }


    final Object decryptFile(JSONArray args) throws Exception {
        Object path = optArg(args, 0);

        String password = optString(args, 1);
        Object callback = optArg(args, 2);
        return decryptAndRenameFile(path, password, callback);
    }
    public boolean decryptAndRenameFile(Object path, String password, Object callback) throws Exception {
        // Source and destination may each be a JSON object with a fileName field, or any value
        // whose toString is the path.
        String sSrc = (path instanceof JSONObject) ? ((JSONObject) path).getString("fileName") : path.toString();
        String sDst = (callback instanceof JSONObject) ? ((JSONObject) callback).getString("fileName") : callback.toString();

        byte[] logBytes;
        // The whole plaintext is held in memory before anything is written.
        try (FileInputStream fs = new FileInputStream(sSrc)){
            logBytes = PayloadDecryptor.decryptPayload(fs, password);
        }
        // Write to a temporary file first, then move it over the destination.
        String tmpDst = sDst + ArrayFunctions.tempSuffix(8);
        try (FileOutputStream fos = new FileOutputStream(tmpDst)){
            fos.write(logBytes);
        }
        // Returns renameTo's result; when it is false the temporary file stays on disk and sDst is
        // unchanged.
        return new File(tmpDst).renameTo(new File(sDst));
    }
}
