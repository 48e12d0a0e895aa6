/*
 * Holds the result of one OAuth request. A success carries email, account ID, ID token and base
 * URL; a failure carries an OAuthError and detail text. Each create overload maps to one short
 * constructor, and both delegate to the full constructor. hasError is derived there, so it is true
 * exactly when error is not NONE.
 */
package com.prinevia.zips.bus.events;

/**
 * Carries the result of an OAuth request or the error it ended with.
 */
public class OAuthResultEvent {

    public enum OAuthRequestType {
        GET_TOKEN,
        REFRESH_TOKEN,
        USER_INFO,
        INTROSPECT
    }

    public enum OAuthError {
        NONE,
        ACCESS_DENIED,
        USER_MISMATCH,
        NO_SSO_RESPONSE,
        INVALID_TOKEN,
        USER_INFO_MISSING,
        OTHER
    }

    private OAuthRequestType requestType;
    private String email;
    private String accountId;
    private String baseUrl;
    private String idToken;
    private String detail;

    private OAuthError error = OAuthError.NONE;
    private boolean hasError = false;

    /**
     * Failure form: email, account ID and ID token are set to empty strings rather than null, so
     * getters never return null for them on this path.
     */
    private OAuthResultEvent(OAuthRequestType requestType, String baseUrl, String detail, OAuthError error) {
        this(requestType, "", "", "", baseUrl, detail, error);
    }

    /**
     * Success form: detail is empty and error is NONE, so hasError ends up false.
     */
    private OAuthResultEvent(OAuthRequestType requestType, String email, String accountId, String idToken, String baseUrl) {
        this(requestType, email, accountId, idToken, baseUrl, "", OAuthError.NONE);
    }

    private OAuthResultEvent(OAuthRequestType requestType, String email, String accountId, String idToken, String baseUrl, String detail, OAuthError error) {
        this.requestType = requestType;
        this.email = email;
        this.accountId = accountId;
        this.idToken = idToken;
        this.baseUrl = baseUrl;
        this.detail = detail;
        this.error = error;

        // Computed once here; later code reads hasError rather than comparing error itself.
        hasError = (error != OAuthError.NONE);
    }

    /**
     * Goes through the failure constructor, which stores the second and third arguments as baseUrl
     * and detail. Passing OAuthError.NONE gives a result whose hasError is false.
     */
    public static OAuthResultEvent create(OAuthRequestType requestType, String accessToken, String refreshToken, OAuthError error) {
        return new OAuthResultEvent(requestType, accessToken, refreshToken, error);
    }

    public static OAuthResultEvent create(OAuthRequestType requestType, String email, String accountId, String idToken, String baseUrl) {
        return new OAuthResultEvent(requestType, email, accountId, idToken, baseUrl);
    }

    public String getAccountId() {
        return accountId;
    }

    public String getEmail() {
        return email;
    }

    public String getDetail() {
        return detail;
    }

    public OAuthError getError() {
        return error;
    }

    public String getIdToken() {
        return idToken;
    }

    public OAuthRequestType getRequestType() {
        return requestType;
    }

    public boolean hasError() {
        return hasError;
    }

    @Override
    public String toString() {
        // The log text starts with OAuthIntentEvent, so log searches for these results must use
        // that prefix.
        return "OAuthIntentEvent: type=" + requestType + " email=" + email + " baseUrl=" + baseUrl + " idToken=" + idToken;
    }
}
