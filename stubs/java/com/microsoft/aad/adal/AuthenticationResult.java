package com.microsoft.aad.adal;

/**
 * Stand-in for the ADAL token result: the tokens the broker app returned.
 */
public class AuthenticationResult {

    private final String accessToken;
    private final String idToken;

    AuthenticationResult(String accessToken, String idToken) {
        this.accessToken = accessToken;
        this.idToken = idToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getIdToken() {
        return idToken;
    }
}
