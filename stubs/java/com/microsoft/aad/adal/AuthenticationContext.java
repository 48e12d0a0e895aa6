package com.microsoft.aad.adal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the ADAL AuthenticationContext (Azure AD sign-in library, not on Maven Central).
 * There is no broker or sign-in service here: no broker users are found and every token request
 * is refused through the callback's onError.
 */
public class AuthenticationContext {

    private final Context context;
    private final String authority;

    public AuthenticationContext(Context context, String authority, boolean validateAuthority) {
        this.context = context;
        this.authority = authority;
    }

    public String getRedirectUriForBroker() {
        return "msauth://" + context.getPackageName();
    }

    public UserInfo[] getBrokerUsers() {
        return new UserInfo[0];
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // no sign-in activity is ever started, so there is no result to deliver
    }

    public void acquireToken(Activity activity, String resource, String clientId, String redirectUri, String loginHint,
                             PromptBehavior prompt, String extraQueryParameters, String claims,
                             AuthenticationCallback<AuthenticationResult> callback) {
        callback.onError(new Exception("Sign-in service not available: " + authority));
    }

    public void acquireTokenSilentAsync(String resource, String clientId, String userId,
                                        AuthenticationCallback<AuthenticationResult> callback) {
        callback.onError(new Exception("Sign-in service not available: " + authority));
    }
}
