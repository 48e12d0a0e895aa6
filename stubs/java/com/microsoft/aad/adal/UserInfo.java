package com.microsoft.aad.adal;

/**
 * Stand-in for an ADAL broker account.
 */
public class UserInfo {

    private final String userId;
    private final String displayableId;
    private final String identityProvider;

    UserInfo(String userId, String displayableId, String identityProvider) {
        this.userId = userId;
        this.displayableId = displayableId;
        this.identityProvider = identityProvider;
    }

    public String getUserId() {
        return userId;
    }

    public String getDisplayableId() {
        return displayableId;
    }

    public String getIdentityProvider() {
        return identityProvider;
    }
}
