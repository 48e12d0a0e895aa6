/*
 * Drives an OpenID Connect authorization-code sign-in through AppAuth and keeps the resulting
 * AuthState persisted as JSON under the "auth_state" preference. login fetches the discovery
 * document, onFetchConfigurationCompleted builds the code request and launches it with a
 * PendingIntent back to ZipsActivity, the redirect returns as an OAuthIntentEvent whose response
 * is exchanged for tokens, and onTokenRequestCompleted stores the outcome. Each phase posts a
 * sticky OAuthStateEvent (REQUESTING, then IDLE), and failures post a sticky OAuthResultEvent
 * tagged with the last baseUrl. The waitingForTokenResponse flag, shared by login, refresh and the
 * bus handlers, lets a resume with no redirect be reported as a failed sign-in.
 */
package com.prinevia.zips.auth;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.prinevia.zips.ZipsActivity;
import com.prinevia.zips.bus.BusHelper;
import com.prinevia.zips.bus.events.OAuthIntentEvent;
import com.prinevia.zips.bus.events.OAuthResultEvent;
import com.prinevia.zips.bus.events.OAuthStateEvent;
import com.prinevia.zips.bus.events.ZipsPausedEvent;
import com.prinevia.zips.bus.events.ZipsResumedEvent;
import com.prinevia.zips.network2.PreferenceStore;

import java.nio.charset.StandardCharsets;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ZipsAuthManager handles the OpenID/OAuth login with the AppAuth library.
 *
 * Results and state changes are posted as sticky events on the event bus (OAuthResultEvent and
 * OAuthStateEvent). The authorization response comes back as an OAuthIntentEvent, after which the
 * token request is performed. The auth state is persisted in the preference store.
 */
public class ZipsAuthManager implements AuthorizationService.TokenResponseCallback, AuthorizationServiceConfiguration.RetrieveConfigurationCallback {
    /**
     * Assigned on every discovery callback, including failed ones, and read only by
     * sendAuthorizationRequest2 after a successful fetch.
     */
    private AuthorizationServiceConfiguration serviceConfiguration;
    
    /**
     * Created lazily by initService2 for the current context; disposed and set to null when a
     * different context arrives or on signOut.
     */
    private AuthorizationService authService;
    
    /**
     * Null until it is loaded from preferences, built from an authorization response, or created
     * empty in onTokenRequestCompleted.
     */
    private AuthState authState;
    
    /**
     * Set by login and refreshAccessToken; cleared by a failed discovery fetch, the redirect
     * intent, the token callback, or a resume that reports no response.
     */
    private boolean waitingForTokenResponse = false;
    
    /**
     * Values from the last login, reused in result events and in the discovery callback; all reset
     * to empty by signOut.
     */
    private String baseUrl = "";
    private String clientId = "";
    private String userEntered = "";
    
    /**
     * Last sticky state event posted, kept so signOut can remove exactly that event from the bus.
     */
    private OAuthStateEvent state;
    
    protected AuthorizationServiceConfiguration getServiceConfiguration() {
        return serviceConfiguration;
    }


    /**
     * Context the current authService was built with; initService2 compares it by identity to
     * decide whether to rebuild the service.
     */
    private Context context;

    /**
     * Persisted state is loaded before registering on the bus, and IDLE is posted sticky right
     * away so subscribers that register later still receive an initial state.
     */
    public ZipsAuthManager(Context context) {
        this.context = context;
        loadAuthState();
        BusHelper.register(this);
        setState(OAuthStateEvent.create(OAuthStateEvent.OAuthState.IDLE));

    }

    /**
     * Requires a non-empty refresh token in addition to AppAuth's own check, so a state holding
     * only an access token counts as not authorized and cannot be refreshed.
     */
    public boolean isAuthorized() {
        return authState != null && !TextUtils.isEmpty(authState.getRefreshToken())  && authState.isAuthorized();
    }

    public boolean hasRefreshToken() {
        return authState != null && !TextUtils.isEmpty(authState.getRefreshToken());
    }

    /**
     * True only when an access token exists but AppAuth no longer reports the state as authorized;
     * false when there is no state or no access token.
     */
    public boolean hasInvalidToken() {
        if(authState != null){
            String accessToken = authState.getAccessToken();
            if(!TextUtils.isEmpty(accessToken)) {
                return !authState.isAuthorized();
            }
        }
        return false;
    }


    /**
     * Reads the ID token payload, preferring preferred_username over email; a null authState or
     * token, a malformed token or bad JSON all fall into the catch and yield "".
     */
    public String getUsername() {
        try {
            JSONObject jsonObject = new JSONObject(decodeJwtPayload(authState.getIdToken()));
            if(jsonObject.has("preferred_username")) {
                return jsonObject.getString("preferred_username");
            }
            else if(jsonObject.has("email")) {
                return jsonObject.getString("email");
            }
        } catch (Exception e) {
            String message = "\tException: " + e;
        }
        return "";
    }
    
    /**
     * Writing an empty string rather than leaving the old JSON makes loadAuthState skip it on the
     * next start. The state field is reset to IDLE without being posted, so no sticky state exists
     * until the next setState.
     */
    public void signOut() {
        baseUrl = "";
        userEntered = "";
        clientId = "";
        
        authState = null;
        if (authService != null) {
            authService.dispose();
            authService = null;
        }
        // clear the stored state to make sure we reset it.
        PreferenceStore.putStringPref("auth_state", "");
        waitingForTokenResponse = false;

        if (authService != null) {
            authService.dispose();
            authService = null;
        }

        BusHelper.removeSticky(state);
        state = OAuthStateEvent.create(OAuthStateEvent.OAuthState.IDLE);
    }

    /**
     * The service is prepared first because the discovery callback later uses it, and baseUrl and
     * clientId are stored before the fetch because onFetchConfigurationCompleted reads them from
     * the fields.
     */
    public void login(Context context, String username, String baseUrl, String clientID) {
        String message = "requestLogin(): baseUrl=" + baseUrl;
        initService2(context);
        waitingForTokenResponse = true;
        userEntered = username;
        this.baseUrl = baseUrl;
        this.clientId = clientID;
        setState(OAuthStateEvent.create(OAuthStateEvent.OAuthState.REQUESTING));

        // A base of "B" gives "B/.well-known/openid-configuration"; a trailing slash on the base
        // would produce a double slash.
        String serviceConfigUrl = baseUrl + "/.well-known/openid-configuration";
        AuthorizationServiceConfiguration.fetchFromUrl(Uri.parse(serviceConfigUrl),
            this);
        return;
    }
    

    @Override
    public void onFetchConfigurationCompleted(AuthorizationServiceConfiguration serviceConfiguration, AuthorizationException ex) {
        this.serviceConfiguration = serviceConfiguration;
        if (ex != null) {
            waitingForTokenResponse = false;
            
            
            BusHelper.postSticky(OAuthResultEvent.create(OAuthResultEvent.OAuthRequestType.GET_TOKEN,
                                                        baseUrl,
                                                        "No configuration for this OpenID client.",
                                                        OAuthResultEvent.OAuthError.OTHER));

            setState(OAuthStateEvent.create(OAuthStateEvent.OAuthState.IDLE));
            return;
        }
        sendAuthorizationRequest2(baseUrl, clientId);
    }

    
    /**
     * Builds a code-flow request with a fixed redirect URI and the openid, email and profile
     * scopes; AppAuth fires the completion PendingIntent, which opens ZipsActivity with the OPENID
     * extra set to true, and the request's hash code serves as the PendingIntent request code.
     */
    private void sendAuthorizationRequest2(String baseUrl, String clientID) {
        String message = "sendAuthorizationRequest(): url=" + baseUrl;
        AuthorizationServiceConfiguration serviceConfig = getServiceConfiguration();
        String requestMessage = "\tMaking auth request to " + serviceConfig.authorizationEndpoint;
        AuthorizationRequest.Builder  authRequestBuilder =
            new AuthorizationRequest.Builder  (
                serviceConfig,
                clientID,
                "code",
                Uri.parse("com.prinevia.zips://okta"));
        authRequestBuilder.setScope("openid email profile");
        AuthorizationRequest authRequest = authRequestBuilder.build();
        Intent intent = new Intent(context, ZipsActivity.class);
        intent.putExtra("OPENID", true);
        int flag = 0;
        PendingIntent pi = PendingIntent.getActivity(context, authRequest.hashCode(), intent, flag);
        authService.performAuthorizationRequest(authRequest, PendingIntent.getActivity(context, authRequest.hashCode(), intent, flag));
    }
    
    /**
     * An intent carrying neither a response nor an error changes nothing and posts nothing; a
     * response replaces authState and starts the code-for-token exchange, while an error is
     * reported as ACCESS_DENIED.
     */
    private void handleAuthResponse(Intent intent) {
        String message = "\tintent:" + intent;

        AuthorizationResponse resp = AuthorizationResponse.fromIntent(intent);
        AuthorizationException ex = AuthorizationException.fromIntent(intent);

        if (resp != null || ex != null) {
            authState = new AuthState(resp, ex);
        }

        if(resp != null) {
            performTokenRequest(resp.createTokenExchangeRequest());
        } else if (ex != null) {
            String failureMessage = "Authorization failed: " + ex;
            BusHelper.postSticky(OAuthResultEvent.create(OAuthResultEvent.OAuthRequestType.GET_TOKEN,
                                                        baseUrl,
                                                        "Authorization failed.",
                                                        OAuthResultEvent.OAuthError.ACCESS_DENIED));
            setState(OAuthStateEvent.create(OAuthStateEvent.OAuthState.IDLE));

        }
        
    }
    
    /**
     * Re-running initService2 with the stored context recreates the service if signOut disposed it
     * before this call.
     */
    private void performTokenRequest(TokenRequest request) {
        initService2(context);
        authService.performTokenRequest(request, this);
    }
    
    /**
     * Synchronized so concurrent callers cannot create two services; the service is reused only
     * when the same Context object is passed again.
     */
    private void initService2(Context context) {
        synchronized (this) {
            String message = "initService() context=" + context.getClass().getSimpleName();
            if (authService != null && this.context != context) {
                this.context = null;
                authService.dispose();
                authService = null;
            }

            if(authService == null) {
                this.context = context;
                authService = new AuthorizationService(context);
            }
        }

    }
    
    /**
     * A missing or empty preference is skipped, and unparseable JSON leaves authState null, so the
     * manager starts unauthorized.
     */
    private void loadAuthState() {
        String state = PreferenceStore.getStringPref("auth_state");
        if (!TextUtils.isEmpty(state)) {
            try {
                authState = AuthState.jsonDeserialize(state);
            } catch (JSONException jsonException) {
                String message = "\tException: " + jsonException;
            }
        }
        logAuthState();
    }
    
    /**
     * A null state is not written, so the previously stored JSON remains until signOut clears it.
     */
    private void saveAuthState() {
        if (authState != null) {
            PreferenceStore.putStringPref("auth_state", authState.jsonSerializeString());
        }
        logAuthState();
    }
    
    private void logAuthState() {
        if (authState != null) {
            try {
                String message = "\tAuthState: " + authState.jsonSerializeString();
                if (!TextUtils.isEmpty(authState.getIdToken())) {
                    String idMessage = "\tID: " + decodeJwtPayload(authState.getIdToken());
                }
                if (!TextUtils.isEmpty(authState.getAccessToken())) {
                    String accessMessage = "\tAccess: " + decodeJwtPayload(authState.getAccessToken());
                }
            } catch (Exception e) {
                String message = "\tException: " + e;
            }
        }
    }
    
    /**
     * Splits on dots and decodes the second segment as URL-safe Base64 into UTF-8 text; for
     * "h.p.s" only "p" is decoded, and a value with fewer than two segments yields "".
     */
    private String decodeJwtPayload(String jwt) throws Exception {
        String[] parts = jwt.split("\\.");
        String decoded = "";
        if (parts.length >= 2) {
            byte[] data = Base64.decode(parts[1], Base64.URL_SAFE);
            decoded = new String(data, StandardCharsets.UTF_8);
        }
        return decoded;
    }
    
    /**
     * Assumes authState is non-null; there is no null check here.
     */
    public String getIdToken() {
        return authState.getIdToken();
    }
    
    public String getAccessToken() {
        return authState.getAccessToken();
    }

    /**
     * Does nothing, posting no state, unless isAuthorized holds, which means a stored refresh
     * token is required.
     */
    public void refreshAccessToken(Context context)  {
        initService2(context);
        if (isAuthorized()) {
            waitingForTokenResponse = true;
            setState(OAuthStateEvent.create(OAuthStateEvent.OAuthState.REQUESTING));
            performTokenRequest(authState.createTokenRefreshRequest());
        }
    }

    /**
     * Keeps the reference so signOut can remove this same sticky event.
     */
    private void setState(OAuthStateEvent oAuthStateEvent) {
        state = oAuthStateEvent;
        BusHelper.postSticky(state);
    }

    @Override
    public void onTokenRequestCompleted(TokenResponse resp, AuthorizationException ex) {
        waitingForTokenResponse = false;
        if (authState == null) {
            authState = new AuthState();
        }
        authState.update(resp, ex);
        saveAuthState();
        String userMessage = "\tUser entered: " + userEntered;
        String tokenMessage = "\tToken has: " + getUsername();
        if (ex != null || !isAuthorized()) {
            BusHelper.postSticky(OAuthResultEvent.create(OAuthResultEvent.OAuthRequestType.GET_TOKEN,
                                                        baseUrl,
                                                        "No token from Browser.",
                                                        OAuthResultEvent.OAuthError.INVALID_TOKEN));
        }
        setState(OAuthStateEvent.create(OAuthStateEvent.OAuthState.IDLE));
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(OAuthIntentEvent oAuthIntentEvent) {
        String message = "onEvent:" + oAuthIntentEvent.toString();
        String waitingMessage = "\twaitingForTokenResponse=" + waitingForTokenResponse;
        waitingForTokenResponse = false;
        handleAuthResponse(oAuthIntentEvent.getIntent());
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(ZipsPausedEvent zipsPausedEvent) {
        String message = "onEvent:" + zipsPausedEvent.toString();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(ZipsResumedEvent zipsResumedEvent) {
        String message = "onEvent:" + zipsResumedEvent.toString();
        String waitingMessage = "\twaitingForTokenResponse=" + waitingForTokenResponse;
        if (waitingForTokenResponse) {
            if(!hasInvalidToken()) {
                waitingForTokenResponse = false;
                BusHelper.postSticky(OAuthResultEvent.create(OAuthResultEvent.OAuthRequestType.GET_TOKEN,
                                                            baseUrl,
                                                            "zIPS resumed without any tokens..",
                                                            OAuthResultEvent.OAuthError.NO_SSO_RESPONSE));

                setState(OAuthStateEvent.create(OAuthStateEvent.OAuthState.IDLE));
            }
        }
    }

}
