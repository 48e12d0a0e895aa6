package com.prinevia.zips;

import android.util.Base64;

import com.prinevia.zdetection.apisecurity.PinnedCertStore;
import com.prinevia.zlog.ZLog;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Accepts a server only if every PinnedCertStore trust manager accepts the chain, or the store has
 * whitelisted certs, and then one certificate in the chain is pinned.
 */
public class ZTrustManager implements X509TrustManager {

	private boolean isWhitelistCertFound = false;
	private boolean isServerCertValid = false;
	private X509Certificate[] certAccepted;

	/***
	 * Check if server has a certificate in the whitelist.
	 *
	 * @return true if a certificate of the server is in the proxy whitelist.
	 */
	public boolean HasWhitelistedCert() {
		return this.isWhitelistCertFound;
	}

	/***
	 * Method to check the Client certificate.
	 *
	 * Client certificates are not checked.
	 */
	@Override
	public void checkClientTrusted(X509Certificate[] xcs, String string) throws CertificateException {
	}

	/***
	 * Method to check the certificate from a server
	 *
	 * Based on pinning the certs, the SSL session is accepted or rejected.
	 *
	 */
	@Override
	public void checkServerTrusted(X509Certificate[] certs, String string) throws CertificateException {
		// This member variable is used in getAcceptedIssuers.
		this.certAccepted = certs;

		// certs must hold at least one certificate.
		ZLog.i("checkServerTrusted: DN=" + certs[0].getIssuerDN());

		// 1. Verify common engine CA trust manager.
		TrustManager[] tmCommonCA = null;
		try {
			tmCommonCA = PinnedCertStore.getInstance().getTrustManagers();
		} catch (Exception e) {
			ZLog.e("checkServerTrusted: " + e.getMessage());
		}

		// 2. Verify proxy whitelisted cert.
		boolean hasWhitelistedCert = false;
		try {
			hasWhitelistedCert = PinnedCertStore.getInstance().hasWhitelistedCerts();
		} catch (Exception e) {
			ZLog.e("checkServerTrusted: exception=" + e);
		}

		// Cleared before the chain check so a rejected chain never leaves an earlier true value
		// behind.
		this.isServerCertValid = false;
		this.isWhitelistCertFound = false;

		try {
			// This check throws if the chain is not valid
			if (tmCommonCA == null || tmCommonCA.length == 0) {
				throw new CertificateException("No trust managers available to verify the chain.");
			}
			// Every trust manager must accept, and the first rejection skips the rest. When the
			// store reports whitelisted certs, a rejection is only logged and pinning still
			// decides.
			for (int i = 0; i < tmCommonCA.length; i++) {
				((X509TrustManager) tmCommonCA[i]).checkServerTrusted(certs, string);
			}
		} catch (CertificateException e) {
			if (hasWhitelistedCert) {
				ZLog.e("checkServerTrusted: has whitelisted cert.");
			} else {
				throw e;
			}
		}

		this.isServerCertValid = true;

		// 3. Verify the pinned public key hash or certificate.
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");

			boolean foundPublicKeyHash = false, foundWholeCert = false;
			for (int i = 0; i < this.certAccepted.length; i++) {
				byte[] publicKey = this.certAccepted[i].getPublicKey().getEncoded();
				md.update(publicKey, 0, publicKey.length);
				// digest() also resets md, so each pass hashes only this certificate's encoded
				// key. The 32-byte SHA-256 value is 44 Base64 characters.
				String strPublicKeyHash = Base64.encodeToString(md.digest(), Base64.NO_WRAP);

				// Checks the public key hash for cert pinning.
				foundPublicKeyHash = PinnedCertStore.getInstance().isPublicKeyHashValid(strPublicKeyHash);

				foundWholeCert = PinnedCertStore.getInstance().isCertValid(this.certAccepted);

				// Inspect the proxy whitelist.
				this.isWhitelistCertFound |= PinnedCertStore.getInstance().isCertInProxyWhitelist(strPublicKeyHash);

				ZLog.i("checkServerTrusted, pinned in public key=" + foundPublicKeyHash + ", pinned in cert=" + foundWholeCert
						+ ", whitelist=" + this.isWhitelistCertFound);
				if (foundPublicKeyHash || foundWholeCert) {
					ZLog.i("checkServerTrusted: cert is pinned.");
					break;
				}
			}

			if (!foundPublicKeyHash && !foundWholeCert) {
				ZLog.e("This is not one of pinned cert.");
				throw new CertificateException("No pinned cert found: invalid certificate exception.");
			}
		} catch (NoSuchAlgorithmException e) {
			ZLog.e("Cannot generate hash. ");
			throw new CertificateException(e);
		} catch (KeyStoreException e) {
			ZLog.e("Cannot generate key store. ");
			throw new CertificateException(e);
		} catch (KeyManagementException e) {
			ZLog.e("Cannot generate key store. ");
			throw new CertificateException(e);
		} catch (IOException e) {
			ZLog.e("Cannot generate key store. ");
			throw new CertificateException(e);
		}
	}

	/***
	 * Returns the last server certificate chain passed to checkServerTrusted.
	 *
	 * @return the accepted certificate chain.
	 */
	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return this.certAccepted;
	}

	public X509Certificate[] getCertAccepted() {
		return this.certAccepted;
	}

}
