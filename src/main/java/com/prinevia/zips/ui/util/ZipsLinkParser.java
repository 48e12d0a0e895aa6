package com.prinevia.zips.ui.util;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

public class ZipsLinkParser {
    private String uriString = "";
    private String path = "";
    private String query = "";
    /**
     * Null when built from a string, in which case isOAuthResponseUri checks only the prefix.
     */
    private Intent intent;

    public ZipsLinkParser(Intent intent) {
        this.uriString = intent !=null && intent.getDataString() != null ? intent.getDataString() : "";
        // Stored before parseUri so that the OPENID extra is already readable by
        // isOAuthResponseUri during parsing.
        this.intent = intent;

        parseUri();
    }

    public ZipsLinkParser(String intentUri) {
        this.uriString = intentUri != null ? intentUri : "";

        parseUri();
    }

    /**
     * Returns an empty string unless the query passes isHostPrefix, so any character outside
     * host-name syntax, such as a slash or colon, yields no URL.
     */
    private String buildAcceptorUrl(String query) {
        // Builds the acceptor endpoint URL from the given host prefix.
        if (!TextUtils.isEmpty(query) && isHostPrefix(query)) {
            int acceptorPort = 443;
            return ("https://" + query + "-acceptor.service.example:" + acceptorPort + "/srx");
        } else {
            return "";
        }
    }

    /**
     * The value must start and end with a letter or digit; e.g. "a-b.c" and "a" pass, while "-ab",
     * "ab." and "a..b" fail.
     */
    private static boolean isHostPrefix(String value) {
        // Host name characters only: letters, digits, hyphens and label dots.
        return value.matches("[A-Za-z0-9]([A-Za-z0-9.-]*[A-Za-z0-9])?") && !value.contains("..");
    }

    private void parseUri() {
        if (!TextUtils.isEmpty(uriString)) {
            try {
                // Deobfuscate if necessary.
                String payload = uriString;
                if (payload.startsWith("zips://")) {
                    payload = payload.substring(7);
                }

                payload = RotCipher.rotate(payload, 13);
                payload = RotCipher.swapDigits(payload);

                if (!TextUtils.isEmpty(payload)) {
                    // The limit of 2 splits at the first '?' only. Input with no '?' leaves path
                    // and query empty, which also makes isLoginUri false.
                    String[] parts = payload.split("\\?", 2);
                    if (parts.length == 2) {
                        this.path = parts[0];
                        this.query = parts[1];
                    }
                }
            } catch (Exception e) {
                String message = "\tException: " + e;
            }
        }

        String message = "\tOriginal URI: " + uriString;

        message = "\tisActivationUri=" + isActivationUri();

        message = "\tisOAuthResponseUri=" + isOAuthResponseUri();

        message = "\tisLoginUri=" + isLoginUri();
    }

    /**
     * Empty unless parseUri produced a query that passes isHostPrefix.
     */
    public String getAcceptorUrl() {
        return buildAcceptorUrl(query);
    }

    public String getToken() {
        try {
            if (isActivationUri()) {
                Uri uri = Uri.parse(uriString);
                return uri.getQueryParameter("token");
            }
        } catch (Exception e) {
            String message = "\tException:" + e;
        }
        return "";
    }

    /**
     * Tries MDM_ID, then mdm_id; returns empty when neither is set or the link is not an
     * activation link.
     */
    public String getMdmId() {
        try {
            if (isActivationUri()) {
                Uri uri = Uri.parse(uriString);
                // Capitals...
                String mdm = uri.getQueryParameter("MDM_ID");

                // No capitals...
                if (TextUtils.isEmpty(mdm)) {
                    mdm = uri.getQueryParameter("mdm_id");
                }

                if (!TextUtils.isEmpty(mdm)) {
                    return mdm;
                }
            }
        } catch (Exception e) {
            String message = "\tException:" + e;
        }
        return "";
    }

    public String getPath() {
        return path;
    }

    public boolean isActivationUri() {
        // Plain substring test on the raw string, so the marker may appear anywhere in it.
        if (uriString.contains("activation?token=")) {
            return true;
        }
        return false;
    }

    public boolean isLoginUri() {
        if (!isActivationUri() && !isOAuthResponseUri() &&
                uriString.startsWith("zips://") && !TextUtils.isEmpty(query) && !TextUtils.isEmpty(path)) {
            return true;
        }
        return false;
    }

    public boolean isOAuthResponseUri() {
        if (uriString.startsWith("zips://ping") || null !=intent && intent.getBooleanExtra("OPENID", false)) {
            return true;
        }

        return false;
    }

}
