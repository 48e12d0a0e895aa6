package com.prinevia.zdetection.apisecurity;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.prinevia.zdetection.internal.ZDetectionInternal;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Certificate pinning for the engine's HTTPS connections. The console sets the pinned public key
 * hashes (Base64 SHA-256 of the encoded key, stored as "CN\nhash"); a server is trusted when the
 * platform trusts its chain or when a key of its chain is pinned.
 */
public class PinnedCertStore {

    private static final String PREFERENCES_NAME = "pinned_certs";
    private static final String HASHES_KEY = "public_key_hashes";

    private static PinnedCertStore instance;

    private final SharedPreferences preferences;
    private final TrustManager[] trustManagers;
    private final SSLContext sslContext;

    private PinnedCertStore(Context context) throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        trustManagers = factory.getTrustManagers();
        sslContext = createContext(new PinningTrustManager());
    }

    public static synchronized PinnedCertStore getInstance() throws CertificateException, IOException, KeyStoreException,
            NoSuchAlgorithmException, KeyManagementException {
        if (instance == null) {
            instance = new PinnedCertStore(ZDetectionInternal.getAppContext());
        }
        return instance;
    }

    private static SSLContext createContext(TrustManager trustManager) throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{trustManager}, null);
        return context;
    }

    private static String sha256(byte[] data) throws NoSuchAlgorithmException {
        return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(data), Base64.NO_WRAP);
    }

    /**
     * @return the context that trusts the platform's CAs and the pinned keys
     */
    public SSLContext getContext() {
        return sslContext;
    }

    /**
     * @return a context that leaves the trust decision to the given trust manager
     */
    public SSLContext getContext(TrustManager trustManager) throws NoSuchAlgorithmException, KeyManagementException {
        return createContext(trustManager);
    }

    /**
     * @return the platform's trust managers
     */
    public TrustManager[] getTrustManagers() {
        return trustManagers;
    }

    /**
     * Pins a key.
     *
     * @param entry the certificate's common name and the key hash, joined by a newline
     */
    public synchronized void setPublicKeyHashes(String entry) {
        Set<String> entries = new HashSet<>(preferences.getStringSet(HASHES_KEY, new HashSet<String>()));
        entries.add(entry);
        preferences.edit().putStringSet(HASHES_KEY, entries).apply();
    }

    public synchronized void removePublicKeyHashes() {
        preferences.edit().remove(HASHES_KEY).apply();
    }

    private synchronized Set<String> getPinnedHashes() {
        Set<String> hashes = new HashSet<>();
        for (String entry : preferences.getStringSet(HASHES_KEY, new HashSet<String>())) {
            hashes.add(entry.substring(entry.indexOf('\n') + 1));
        }
        return hashes;
    }

    /**
     * @return true when keys are pinned, which servers outside the platform's trust may present
     */
    public boolean hasWhitelistedCerts() {
        return !getPinnedHashes().isEmpty();
    }

    public boolean isPublicKeyHashValid(String publicKeyHash) {
        return getPinnedHashes().contains(publicKeyHash);
    }

    /**
     * @return true when the key is pinned, so a proxy presenting it is let through
     */
    public boolean isCertInProxyWhitelist(String publicKeyHash) {
        return isPublicKeyHashValid(publicKeyHash);
    }

    /**
     * @return true when the hash of a whole certificate of the chain is pinned
     */
    public boolean isCertValid(X509Certificate[] chain) throws CertificateException, NoSuchAlgorithmException {
        Set<String> hashes = getPinnedHashes();
        for (X509Certificate certificate : chain) {
            if (hashes.contains(sha256(certificate.getEncoded()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Trusts a chain with a pinned key, else asks the platform's trust managers.
     */
    private class PinningTrustManager implements X509TrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            ((X509TrustManager) trustManagers[0]).checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                Set<String> hashes = getPinnedHashes();
                for (X509Certificate certificate : chain) {
                    if (hashes.contains(sha256(certificate.getPublicKey().getEncoded()))) {
                        return;
                    }
                }
            } catch (NoSuchAlgorithmException e) {
                throw new CertificateException(e);
            }
            for (TrustManager trustManager : trustManagers) {
                ((X509TrustManager) trustManager).checkServerTrusted(chain, authType);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return ((X509TrustManager) trustManagers[0]).getAcceptedIssuers();
        }
    }
}
