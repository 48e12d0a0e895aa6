/*
 * Runs broker sign-in through the ADAL library and keeps the resulting identity. The constructor
 * calls initialize, which builds authContext when sign-in is allowed and a broker app is
 * installed, and which loads broker accounts on a background thread when a matching device admin
 * is active. startLogin opens InTuneTokenActivity, which calls the acquire methods and then
 * handleAuthenticationResult or restoreSession. Those decode the JWT through applyToken, keep the
 * token under the intune_token preference, and may run HomeServiceLookupTask. setState posts each
 * change as an IntuneStateEvent, while clearState resets fields without posting.
 */
package com.prinevia.zips.intune;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.microsoft.aad.adal.AuthenticationCallback;
import com.microsoft.aad.adal.AuthenticationContext;
import com.microsoft.aad.adal.AuthenticationResult;
import com.microsoft.aad.adal.AuthenticationSettings;
import com.microsoft.aad.adal.IDispatcher;
import com.microsoft.aad.adal.PromptBehavior;
import com.microsoft.aad.adal.Telemetry;
import com.microsoft.aad.adal.UserInfo;
import com.prinevia.zdetection.internal.IntuneTokenUpdater;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.bus.BusHelper;
import com.prinevia.zips.network2.PreferenceStore;
import com.prinevia.zips.ui.util.AppUtils;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class IntuneTokenManager {

    private AuthenticationContext authContext;
    /**
     * This field is written once by the broker-loading thread and read on other threads, hence
     * volatile. null means the list is not ready yet, which startLogin checks.
     */
    private volatile ArrayList<UserInfo> accounts = null;
    private boolean intuneAdminDetected = false;
    private Context context;
    /**
     * clearState keeps NOT_SUPPORTED but resets any other value to IDLE.
     */
    private IntuneStateEvent.IntuneState state;

    private String accessToken = "";
    private String deviceId = "";
    private String displayName = "";
    private String errorMessage = "";
    /**
     * Milliseconds, from the exp claim times 1000: exp 100 gives 100000.
     */
    private long expiresAt = 0L;
    private String acceptorUrl = "";
    private String tenantId = "";

    public IntuneTokenManager(Context context) {
        this.context = context;

        initialize();
        // If initialize returned early because sign-in is not allowed, both checks fail, so the
        // stored token is cleared and the state becomes NOT_SUPPORTED. This assignment sets the
        // field without posting, even when initialize already posted IDLE.
        if (intuneAdminDetected == false && isAvailable() == false) {
            PreferenceStore.putStringPref("intune_token", "");
            state = IntuneStateEvent.IntuneState.NOT_SUPPORTED;
        } else {
            state = IntuneStateEvent.IntuneState.IDLE;
        }
    }

    /**
     * Returns the broker redirect URI from authContext, which acquireTokenInteractive passes as
     * the redirect argument; the context parameter is not read.
     */
    private String getAuthority(Context context) {
        return authContext.getRedirectUriForBroker();
    }

    /**
     * Decodes the second dot-separated part as URL-safe Base64 and then as UTF-8, so for "h.p.s"
     * only "p" is read. With fewer than two parts it returns an empty string, and the JSON parse
     * in applyToken then fails.
     */
    private String decodeJwtBody(String jwtToken) throws Exception {
        String[] split = jwtToken.split("\\.");

        String body = "";
        if (split.length >= 2) {
            byte[] decodetBody = android.util.Base64.decode(split[1], android.util.Base64.URL_SAFE);
            body = new String(decodetBody, StandardCharsets.UTF_8);
        }
        String l = "\tBody=" + body;
        return body;
    }

    private boolean isPackageInstalled(String pkgName) {
        try {
            context.getPackageManager().getPackageInfo(pkgName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The token is stored even when it fails to decode, and the preference is written only when
     * the value changes. A non-empty token needs deviceid, unique_name and exp claims, with the
     * first two non-empty. A missing claim throws and returns false, possibly after deviceId was
     * already replaced. A null or empty token clears the identity fields and returns false.
     */
    private boolean applyToken(String token) {
        String l = "setToken(): " + token;

        if (!TextUtils.equals(accessToken, token)) {
            PreferenceStore.putStringPref("intune_token", token);
        }
        accessToken = token;

        if (!TextUtils.isEmpty(token)) {
            boolean decodingSuccessful = true;
            try {
                JSONObject jwtTokenObj = new JSONObject(decodeJwtBody(accessToken));
                deviceId = jwtTokenObj.getString("deviceid");
                displayName = jwtTokenObj.getString("unique_name");
                expiresAt = jwtTokenObj.getLong("exp") * 1000;

                if ((!deviceId.isEmpty()) && (!displayName.isEmpty())) {
                    String log = "\tdeviceID: " + deviceId;
                    log = "\tdisplayName: " + displayName;
                    log = "\texpirationDate: " + expiresAt;
                    log = "\tcurrentDate: " + System.currentTimeMillis();
                } else {
                    decodingSuccessful = false;
                }
            } catch (Exception e) {
                String log = "\tException: " + e;
                decodingSuccessful = false;
            }
            return decodingSuccessful;
        } else {
            displayName = "";
            deviceId = "";
            expiresAt = 0L;
            return false;
        }
    }

    public String getClientId() {
        return "YOUR_APP_ID";
    }

    /**
     * authContext stays null unless isAvailable() holds here, so every token call needs that
     * condition.
     */
    private void initialize() {
        boolean allowed = AppUtils.isIntuneAllowed(context);
        if (!allowed) {
            intuneAdminDetected = false;
            return;
        }

        // Makes ADAL route token requests through the installed broker app.
        AuthenticationSettings.INSTANCE.setUseBroker(true);

        try {
            // A key is derived only when ADAL holds none, using 100 iterations and 256 bits, and
            // the result is rewrapped as an AES key. If the factory or the spec is rejected, the
            // exception is caught and no key is set here.
            if (AuthenticationSettings.INSTANCE.getSecretKeyData()== null) {
                SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("PBCQohuQJA076Ddo992UnhNDE-GGL-SY");
                SecretKey tempkey = secretKeyFactory.generateSecret(new PBEKeySpec("PBE_PASSWORD_PLACEHOLDER".toCharArray(), "PBE_SALT_PLACEHOLDER".getBytes(StandardCharsets.UTF_8), 100, 256));
                SecretKey secretKey = new SecretKeySpec(tempkey.getEncoded(), "AES");
                AuthenticationSettings.INSTANCE.setSecretKey(secretKey.getEncoded());
            }
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            String l = "\tFailed to generate secret key:" + e.getMessage();
        }


        ApplicationInfo appInfo = context.getApplicationInfo();
        String l = "\tApp info:" + appInfo.uid + " package:" + appInfo.packageName;

        DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // getActiveAdmins returns null when no admin is active, hence the check below. Any admin
        // whose package starts with the tested prefix sets the flag.
        List<ComponentName> admins = manager.getActiveAdmins();

        intuneAdminDetected = false;

        if (admins != null) {
            for (ComponentName admin : admins) {
                String packagename = admin.getPackageName();
                l = "Device Admin: " + packagename;
                if (packagename.startsWith("com.microsoft.windowsintune")) {
                    intuneAdminDetected = true;
                }
            }
        }

        if (isAvailable()) {
            String authority = "https://login.microsoftonline.com/common/";
            // The third argument turns off authority validation.
            authContext = new AuthenticationContext(context, authority, false);

            TelemetryListener listener = new TelemetryListener();
            Telemetry.getInstance().registerDispatcher(listener, true);

            if (intuneAdminDetected) {
                // Broker accounts are listed off the main thread. accounts stays null until the
                // list is ready, and startLogin waits for that.
                new Thread() {
                    @Override
                    public void run() {
                        List<UserInfo> users = new ArrayList<>();

                        try {
                            // If listing throws, the users collected so far are kept and accounts
                            // is still assigned, so startLogin does not wait forever.
                            for (UserInfo info : authContext.getBrokerUsers()) {
                                users.add(info);
                                String log = "Display: " + info.getDisplayableId() + " ID: " + info.getUserId() + " ID Provider " + info.getIdentityProvider();
                            }
                        } catch (Exception exception) {
                            String log = "Error getting accounts from broker: " + exception.getMessage();
                        }

                        ArrayList<UserInfo> loaded = new ArrayList<>();

                        // Only keep broker accounts while device admins are active
                        if (admins.size() > 0) {
                            loaded.addAll(users);
                        }
                        // Publishing the filled list in one assignment means readers see either
                        // null or the finished list.
                        accounts = loaded;

                        // Posts IDLE from this background thread once the list is ready.
                        setState(IntuneStateEvent.IntuneState.IDLE);
                    }
                }.start();
            } else {
                setState(IntuneStateEvent.IntuneState.IDLE);
            }
        }
    }

    public String getAcceptorUrl() {
        return acceptorUrl;
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Needs authContext. It hands the broker's reply to ADAL, which then calls the callback
        // given to acquireToken.
        authContext.onActivityResult(requestCode, resultCode, data);
    }

    void acquireTokenInteractive(AppCompatActivity activity, AuthenticationCallback<AuthenticationResult> callback) {
        PromptBehavior promptBehaiour = PromptBehavior.Auto;
        // The claims request asks for a deviceid claim in the id token, which applyToken requires.
        // PromptBehavior.Auto lets ADAL skip the prompt when a cached credential can be reused.
        String claim = "{\"id_token\":{\"deviceid\":{\"essential\":true}}}";
        authContext.acquireToken(activity, getClientId(), "YOUR_CLIENT_ID", getAuthority(activity), null, promptBehaiour, null, claim, callback);
    }

    /**
     * the id token is tried only when the access token fails to decode. Without an existing auth token,
     * COMPLETE is posted only after the home service lookup returns.
     */
    void handleAuthenticationResult(AuthenticationResult result) {
        boolean applied = applyToken(result.getAccessToken());
        if (!applied) {
            // When this fallback runs, accessToken ends up holding the id token, and that is what
            // HomeServiceLookupTask sends.
            applied = applyToken(result.getIdToken());
        }

        if (applied) {
            if (ZDetectionInternal.hasAuthToken(context) == false) {
                setState(IntuneStateEvent.IntuneState.CHECK_HOMESERVICE);

                HomeServiceLookupTask task = new HomeServiceLookupTask(this,
                        new HomeServiceLookupTask.LookupCallback() {
                    @Override
                    public void onResult(String acceptorUrl, String tenantId) {
                        // These fields are set before COMPLETE is posted, so a subscriber reading
                        // them on COMPLETE sees the lookup result, or empty strings if the lookup
                        // failed.
                        IntuneTokenManager.this.acceptorUrl = acceptorUrl;
                        IntuneTokenManager.this.tenantId = tenantId;
                        setState(IntuneStateEvent.IntuneState.COMPLETE);
                    }
                });
                task.execute();
                return;
            } else {
                // The id token is passed even when the access token was the one applied.
                IntuneTokenUpdater.update(context, result.getIdToken());
                setState(IntuneStateEvent.IntuneState.COMPLETE);
            }
        } else {
            errorMessage = "JWT is invalid.";
            setState(IntuneStateEvent.IntuneState.ERROR);
        }
    }

    void acquireTokenSilent(UserInfo user, AuthenticationCallback<AuthenticationResult> callback) {
        String l = "callSilentTokenToken(): " + user;

        // Uses the account's user id; the result, or any failure, arrives through the callback.
        authContext.acquireTokenSilentAsync(getClientId(), "YOUR_CLIENT_ID", user.getUserId(), callback);
    }

    public void setState(IntuneStateEvent.IntuneState state) {
        // The field is updated before posting, and this may run on the broker-loading thread as
        // well as the main thread.
        this.state = state;
        BusHelper.postSticky(IntuneStateEvent.of(state));
    }

    //called from activity
    public void restoreSession(String error) {
        // A session is restored only when an auth token exists and the stored token is non-empty
        // and decodes; an empty stored token short-circuits before applyToken. A stored token that
        // fails to decode still replaces accessToken, and a successful restore leaves errorMessage
        // as it was.
        boolean restored = false;

        String authToken = PreferenceStore.getStringPref("intune_token");

        IntuneStateEvent.IntuneState targetState;

        if (ZDetectionInternal.hasAuthToken(ZipsApp.getInstance().getApplicationContext()) == true &&
                !TextUtils.isEmpty(authToken) && applyToken(authToken)) {
            applyToken(authToken);
            restored = true;
        }

        if (restored) {
            targetState = IntuneStateEvent.IntuneState.COMPLETE;
        } else {
            this.errorMessage = error;
            targetState = IntuneStateEvent.IntuneState.ERROR;
        }

        setState(targetState);
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * The resource the tokens are requested for (first argument of acquireToken).
     */
    public String getResourceId() {
        return getClientId();
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public IntuneStateEvent.IntuneState getState() {
        return state;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Lazily creating the list makes accounts non-null, which also satisfies the account check in
     * startLogin.
     */
    protected List<UserInfo> getAccounts() {
        // The activity can call this before the broker thread finishes; that thread later replaces
        // this list with the loaded one.
        if (accounts == null) {
            accounts = new ArrayList<>();
        }
        return accounts;
    }

    public boolean isIntuneAdmin() {
        return intuneAdminDetected;
    }

    public boolean isAvailable() {
        boolean appIntuneInstalled = false;
        // True only when sign-in is allowed and at least one of three broker packages is
        // installed; this is checked afresh on each call.
        if (AppUtils.isIntuneAllowed(context)) {
            appIntuneInstalled = isPackageInstalled("com.microsoft.windowsintune.companyportal") ||
                    isPackageInstalled("com.microsoft.intune") ||
                    isPackageInstalled("com.azure.authenticator");

        }
        return appIntuneInstalled;
    }

    public void startLogin() {
        // Launches only from IDLE, and when an admin was detected, only once accounts is set.
        // Posting REQUESTING first turns repeated calls into no-ops until the state returns to
        // IDLE, for example through clearState after COMPLETE or ERROR.
        if (state == IntuneStateEvent.IntuneState.IDLE &&
                ((isIntuneAdmin() && accounts != null) || (!isIntuneAdmin()))) {
            setState(IntuneStateEvent.IntuneState.REQUESTING);

            Intent intent = new Intent(context, InTuneTokenActivity.class);
            // NEW_TASK is needed because context need not be an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public void clearState() {
        // The state is assigned directly, so no event is posted, and acceptorUrl, tenantId and
        // errorMessage are left as they are.
        if (state != IntuneStateEvent.IntuneState.NOT_SUPPORTED) {
            state = IntuneStateEvent.IntuneState.IDLE;
        }

        PreferenceStore.putStringPref("intune_token", "");
        displayName = "";
        deviceId = "";
        expiresAt = 0L;
        accessToken = "";
    }

    /**
     * Registered in initialize to receive ADAL telemetry events as key-value maps.
     */
    private class TelemetryListener implements IDispatcher {
        @Override
        public void dispatchEvent(Map<String, String> map) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String log = "ZipsTelemetry: " + entry.getKey() + ":" + entry.getValue();
            }
        }
    }
}
