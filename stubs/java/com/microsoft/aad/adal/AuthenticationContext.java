package com.microsoft.aad.adal;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the ADAL AuthenticationContext (Azure AD sign-in library, not on Maven Central).
 * No broker accounts are listed and no token is cached, so a silent request is refused. An interactive
 * request is handed to the broker app (ACTION_ACQUIRE_TOKEN); its activity result, passed on through
 * onActivityResult, carries the tokens (EXTRA_ACCESS_TOKEN, EXTRA_ID_TOKEN) or refuses. Without a broker
 * app the request is refused.
 */
public class AuthenticationContext {

    public static final String ACTION_ACQUIRE_TOKEN = "com.microsoft.aad.adal.ACQUIRE_TOKEN";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_ID_TOKEN = "id_token";
    static final int BROKER_REQUEST = 1001;

    private final Context context;
    private final String authority;
    private AuthenticationCallback<AuthenticationResult> pending;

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
        AuthenticationCallback<AuthenticationResult> callback = pending;
        if (requestCode != BROKER_REQUEST || callback == null) {
            return;
        }
        pending = null;
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(EXTRA_ACCESS_TOKEN)) {
            callback.onSuccess(new AuthenticationResult(data.getStringExtra(EXTRA_ACCESS_TOKEN),
                    data.getStringExtra(EXTRA_ID_TOKEN)));
        } else {
            callback.onError(new Exception("Sign-in cancelled or refused by the broker"));
        }
    }

    public void acquireToken(Activity activity, String resource, String clientId, String redirectUri, String loginHint,
                             PromptBehavior prompt, String extraQueryParameters, String claims,
                             AuthenticationCallback<AuthenticationResult> callback) {
        Intent request = new Intent(ACTION_ACQUIRE_TOKEN).putExtra("authority", authority).putExtra("resource", resource)
                .putExtra("client_id", clientId).putExtra("redirect_uri", redirectUri).putExtra("claims", claims);
        pending = callback;
        try {
            activity.startActivityForResult(request, BROKER_REQUEST);
        } catch (ActivityNotFoundException e) {
            pending = null;
            callback.onError(new Exception("Sign-in service not available: " + authority, e));
        }
    }

    public void acquireTokenSilentAsync(String resource, String clientId, String userId,
                                        AuthenticationCallback<AuthenticationResult> callback) {
        callback.onError(new Exception("Sign-in service not available: " + authority));
    }
}
