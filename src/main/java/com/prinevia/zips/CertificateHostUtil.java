/*
 * Extracts host names from an X.509 peer certificate and checks a connection's host name against
 * them. getHostNames gathers names from the subject's CN parts first, stripping leading "*", and
 * then adds DNS subject alternative names not already covered. verify reads the first peer
 * certificate of the session and accepts the host on an exact case-insensitive match or a
 * one-label wildcard match. getCommonName is a separate lookup that returns the first CN of a
 * principal.
 */
package com.prinevia.zips;

import com.prinevia.zlog.ZLog;

import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

public class CertificateHostUtil implements HostnameVerifier {
    private static String cnPrefix = "CN=";

    /**
     * Splits the principal's string form on commas and returns the text after the first part that
     * begins exactly with "CN=". A part with a leading space does not match, and null is returned
     * when no part matches.
     */
    public static String getCommonName(Principal subjectDN) {
        String fullPrincipal = subjectDN.toString();
        String[] parts = fullPrincipal.split(",");

        for (int i = 0, pc = parts.length; i < pc; i++) {
            String current = parts[i];
            if (current.startsWith(cnPrefix)) {
                String result = current.substring(cnPrefix.length(),
                        current.length());
                ZLog.d("getCNFromSubject: CN=" + result);
                return result;
            }
        }

        return null;
    }

    /**
     * Accepts the host when it is one of the peer certificate's host names; a name kept from a
     * wildcard (".example.com" or "*.example.com") matches a host that adds exactly one label to it.
     */
    @Override
    public boolean verify(String hostname, SSLSession session) {
        try {
            // Only the first peer certificate is checked; a session without a verified peer throws
            // SSLPeerUnverifiedException, which is caught below so verify returns false.
            for (String name : getHostNames(session.getPeerCertificates()[0])) {
                String suffix = name.startsWith("*") ? name.substring(1) : name;
                // Example with name ".example.com" (12 characters): "a.example.com" (13) has no
                // '.' at or before index 0, so it matches; "b.a.example.com" (15) has a '.' at
                // index 1, at or before index 2, so it is rejected.
                if (hostname.equalsIgnoreCase(name) || (suffix.startsWith(".") && hostname.toLowerCase().endsWith(suffix.toLowerCase())
                        && hostname.length() > suffix.length() && hostname.lastIndexOf('.', hostname.length() - suffix.length() - 1) < 0)) {
                    return true;
                }
            }
        } catch (SSLPeerUnverifiedException e) {
            ZLog.d("verify: no peer certificate for " + hostname);
        }
        return false;
    }

    public static List<String> getHostNames(Certificate certificate) {
        List<String> data = new ArrayList<String>();

        // The cast requires an X.509 certificate and sits outside the try, so any other
        // certificate type throws to the caller.
        X509Certificate x509 = (X509Certificate) certificate;

        Principal principal = x509.getSubjectDN();
        // Any exception in the CN or alternative-name handling below is caught, and the names
        // collected up to that point are still returned.
        String[] parts = principal.toString().split(",");

        try {
            for (int i = 0, pc = parts.length; i < pc; i++) {
                String part = parts[i];

                Pattern pattern = Pattern.compile("( )*CN=");
                Matcher matcher = pattern.matcher(part);

                if (matcher.find()) {
                    // Removes the CN= prefix together with any leading '*' characters, so
                    // "CN=*.example.com" is stored as ".example.com", which verify treats as a
                    // wildcard suffix.
                    String cn = part.replaceFirst("( )*CN=(\\*)*", "");

                    ZLog.d("getHostFromCertificates: CN=" + cn);
                    data.add(cn);
                }
            }

            Collection<List<?>> subjectAltNames = x509.getSubjectAlternativeNames();
            if (subjectAltNames != null) {
                for (List<?> altName : subjectAltNames) {
                    // only entries of type 2 (DNS names) are used
                    if ((Integer) altName.get(0) == 2) {
                        if (altName.get(1) instanceof String) {
                            // compare without a leading wildcard "*"
                            if (!(data.contains(((String) altName.get(1)).replaceFirst("^\\*", "")))) {
                                data.add((String) altName.get(1));

                                ZLog.d("getHostFromCertificates: DNS=" + altName.get(1));
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ZLog.d("getHostFromCertificates: can't get alternative names");
        }

        return data;
    }
}
