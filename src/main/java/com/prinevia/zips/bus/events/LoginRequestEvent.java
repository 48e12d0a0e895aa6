package com.prinevia.zips.bus.events;

/**
 * Asks for a cloud login with the tokens of a Ping or OpenID sign-in.
 */
public class LoginRequestEvent {

    private final String serverUrl;
    private final String accessToken;
    private final String idToken;
    private final String authType;
    private final String userName;
    private final String tenantId;

    private LoginRequestEvent(String serverUrl, String accessToken, String idToken, String authType, String userName, String tenantId) {
        this.serverUrl = serverUrl;
        this.accessToken = accessToken;
        this.idToken = idToken;
        this.authType = authType;
        this.userName = userName;
        this.tenantId = tenantId;
    }

    public static LoginRequestEvent create(String serverUrl, String accessToken, String idToken, String authType, String userName, String tenantId) {
        return new LoginRequestEvent(serverUrl, accessToken, idToken, authType, userName, tenantId);
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getAuthType() {
        return authType;
    }

    public String getUserName() {
        return userName;
    }

    public String getTenantId() {
        return tenantId;
    }

    @Override
    public String toString() {
        return "LoginRequestEvent: serverUrl=" + serverUrl + " authType=" + authType + " userName=" + userName;
    }
}
