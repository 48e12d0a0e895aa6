/*
 * Records the server's certificate chain during a TLS handshake instead of validating it.
 * checkServerTrusted turns each certificate into a PEM text block and stores the array in the
 * AtomicReference shared with NetFunctions. It then throws so the handshake fails, and the caller
 * reads the reference afterwards. The client check and the issuer list only log.
 */
package com.prinevia.zdd.functions;

import android.util.Base64;

import com.prinevia.zlog.ZLog;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;

class CertCollector implements X509TrustManager {
    /**
     * Used only for the log tag of each callback.
     */
    final NetFunctions owner;
    final AtomicReference<JSONArray> result;

    CertCollector(NetFunctions netFunctions, AtomicReference<JSONArray> atomicReference) {
        this.owner = netFunctions;
        this.result = atomicReference;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509CertificateArr, String str) throws CertificateException {
        ZLog.i(this.owner.logTag, "checkClientTrusted called");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509CertificateArr, String str) throws CertificateException {
        try {
            ZLog.i(this.owner.logTag, "checkServerTrusted called");
            JSONArray encodedChain = new JSONArray();
            for (int i = 0; i < x509CertificateArr.length; i++) {
                // Base64 flag 0 is DEFAULT, which wraps the encoded body with line breaks, giving
                // standard multi-line PEM blocks.
                encodedChain.put("-----BEGIN CERTIFICATE-----\n" + Base64.encodeToString(x509CertificateArr[i].getEncoded(), 0) + "\n-----END CERTIFICATE-----\n");
            }
            // Set only after every certificate has encoded, so an encoding failure leaves the
            // reference empty and its exception is swallowed.
            this.result.set(encodedChain);
        } catch (Exception e) {
        }
        // The chain is only collected; the handshake is always rejected
        throw new RuntimeException();
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        ZLog.i(this.owner.logTag, "getAcceptedIssuers called");
        X509Certificate[] x509CertificateArr = new X509Certificate[0];
        return x509CertificateArr;
    }
}
