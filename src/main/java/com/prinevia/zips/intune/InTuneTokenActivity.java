/*
 * Drives one token request for IntuneTokenManager. onCreate makes a silent request when the
 * manager lists exactly one broker account and an interactive one otherwise, and a failed silent
 * request falls back to the interactive one. Each outcome is handed to the manager, which applies
 * the token or restores the session. The activity then finishes, except after a silent failure,
 * when it stays open for the interactive flow, whose broker reply arrives through
 * onActivityResult.
 */
package com.prinevia.zips.intune;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.microsoft.aad.adal.AuthenticationCallback;
import com.microsoft.aad.adal.AuthenticationResult;
import com.prinevia.zips.ZipsApp;

import gov.nyc.zips.R;

public class InTuneTokenActivity extends AppCompatActivity {

    private IntuneTokenManager tokenManager;

    // Callback used for interactive token requests.
    private final AuthenticationCallback<AuthenticationResult> interactiveCallback = new AuthenticationCallback<AuthenticationResult>() {
        @Override
        public void onSuccess(AuthenticationResult authenticationResult) {
            tokenManager.handleAuthenticationResult(authenticationResult);
            finish();
        }

        @Override
        public void onError(final Exception e) {
            String l = "onError(): Acquire Token Response from broker:" + e.getMessage();

            // A stored token may still bring the manager to COMPLETE; otherwise this message
            // becomes its error text.
            tokenManager.restoreSession("InTune Exception: " + e.getMessage());
            finish();
        }
    };

    /* Callback used for silent acquireToken calls.
     */
    private final AuthenticationCallback<AuthenticationResult> silentCallback = new AuthenticationCallback<AuthenticationResult>() {
        @Override
        public void onSuccess(AuthenticationResult authenticationResult) {
            String token = authenticationResult.getAccessToken();
            String l = "onSuccess(): Response from broker: " + token;

            tokenManager.handleAuthenticationResult(authenticationResult);
            finish();
        }

        @Override
        public void onError(Exception e) {
            String l = "onError(): Silent Response from broker:" + e.getMessage();

            // The activity is not finished here, because the interactive request runs from it.
            tokenManager.acquireTokenInteractive(InTuneTokenActivity.this, interactiveCallback);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // IF we triggered an interactive request the broker will have called this
        if (tokenManager != null) {
            tokenManager.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intune_token_activity);

        // getAccounts returns an empty list if the broker list has not loaded yet, and that sends
        // the request down the interactive path.
        tokenManager = ZipsApp.getInstance().getInTuneManager();

        // Zero for both animations turns off the open transition.
        overridePendingTransition(0, 0);

        String str = "onCreate() Users: " + tokenManager.getAccounts().size();

        // With two accounts, or none, there is no single user to reuse, so the interactive path is
        // taken.
        if (tokenManager.getAccounts().size() == 1) {
            tokenManager.acquireTokenSilent(tokenManager.getAccounts().get(0), silentCallback);
        } else {
            tokenManager.acquireTokenInteractive(this, interactiveCallback);
        }
    }
}
