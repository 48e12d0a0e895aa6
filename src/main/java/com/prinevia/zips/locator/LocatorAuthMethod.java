/*
 * Holds one authentication option parsed from a locator reply: a raw type string, a name and a
 * string attribute map. Only code in this package can create instances or add attributes. Readers
 * get the type as an enum that is parsed again on every call.
 */
package com.prinevia.zips.locator;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class LocatorAuthMethod {

    private String authType;
    private String name;
    private HashMap<String,String> attributes;

    public enum AuthType {
        PING_IDENTITY,
        OKTA_IDENTITY,
        USER_PASS;

        /**
         * Matching is exact and case-sensitive, and a null input is allowed. Anything that is not
         * one of the two identity strings, including null or "ping_identity", maps to USER_PASS.
         */
        public static AuthType fromString(String authTypeString) {
            if (TextUtils.equals(authTypeString, "PING_IDENTITY")) {
                return PING_IDENTITY;
            } else if (TextUtils.equals(authTypeString, "OKTA_IDENTITY")) {
                return OKTA_IDENTITY;
            } else {
                return USER_PASS;
            }
        }

        @Override
        public String toString() {
            if (this == PING_IDENTITY) {
                return "PING_IDENTITY";
            } else if (this == OKTA_IDENTITY) {
                return "OKTA_IDENTITY";
            } else {
                return "USER_PASS";
            }
        }
    }

    /**
     * authType is kept as the raw string, so an unrecognised value survives for toString while
     * getAuthType reports USER_PASS.
     */
    LocatorAuthMethod(String authType, String name) {
        this.attributes  = new HashMap<>();
        this.authType    = authType;
        this.name        = name;
    }

    public AuthType getAuthType() {
        return AuthType.fromString(authType);
    }

    public String getAttribute(String key) {
        return attributes.get(key);
    }

    void putAttribute(String key, String value) {
        attributes.put(key, value);
    }
    @Override
    public String toString() {
        String result = "LocatorAuthMethod: name=" + name + " type=" + authType;
        // Attributes print in HashMap iteration order, which is not the order they were inserted.
        for (Map.Entry<String, String> entry : attributes.entrySet() ) {
            result += " "+ entry.getKey() + "/"+ entry.getValue();
        }
        return result;
    }
}
