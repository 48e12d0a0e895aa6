package com.prinevia.zdetection.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.prinevia.zdetection.utils.ThreadingHelper;
import com.prinevia.zips.Zcloud;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Login state machine of the cloud session. A login sends its credentials through the native
 * client (zips.Zcloud) off the calling thread; the native call answers null or "" when the request
 * went out, or the reason it was refused. The console answers an accepted request with
 * COMMAND_LOGIN_RESPONSE, whose handler stores the auth token in the "zcloud" preferences: the
 * pending login succeeds when that token is written, and is a connection error when no token came
 * within LOGIN_TIMEOUT_MILLIS. A login with the stored auth token resumes the session without a
 * request. Results go to the LoginListener.
 */
public class LoginHandler {

    public enum LoginType {
        ACTIVATION_TOKEN,
        AUTH_TOKEN,
        AUTO_HASH,
        CONFIG,
        LICENSE_TOKEN,
        MANUAL,
        INTUNE,
        PING,
        GOOD
    }

    public interface LoginListener {
        void onAuthFailed(Context context, LoginType failType);

        void onConnectionAttempt(Context context, LoginType attemptType, String existingProfile);

        void onConnectionError(Context context, LoginType attemptType);

        void onException(Context context, Exception exception);

        void onLicenseExpired(Context context, LoginType licenseType);

        void onLicenseLimitExceeded(Context context, LoginType loginType);

        void onLoginSuccess(Context context, LoginType loginType, String acceptor, String loginValues, String tenantId);

        void onLogout(Context context);
    }

    private static final long LOGIN_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(1);

    private final Context context;
    private LoginListener listener;
    private String acceptor;
    private String deviceId;
    private String mdmId;
    private String tenantId;

    // Type of the login waiting for its answer; null when none is.
    private LoginType pendingType;
    // Bumped by every request, cancel and reset, so answers and timeouts of older requests are dropped.
    private int attempt = 0;
    // The last request sent, for retryLogin.
    private Runnable lastRequest;
    // When the first request of this login went out; 0 while idle.
    private long connectStart = 0;
    // True from a successful login until clearSession.
    private boolean sessionActive = false;

    // Held here because the preferences keep their listeners only weakly.
    private final SharedPreferences.OnSharedPreferenceChangeListener tokenListener =
            (prefs, key) -> {
                if ("AUTH_TOKEN".equals(key)) {
                    onAuthToken(prefs.getString(key, null));
                }
            };

    LoginHandler(Context context) {
        this.context = context;
        context.getSharedPreferences("zcloud", Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(tokenListener);
    }

    void setLoginListener(LoginListener listener) {
        this.listener = listener;
    }

    void setAcceptor(String acceptor) {
        this.acceptor = acceptor;
    }

    String getAcceptor() {
        return acceptor;
    }

    void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    String getDeviceId() {
        return deviceId;
    }

    void setMdmId(String mdmId) {
        this.mdmId = mdmId;
    }

    String getMdmId() {
        return mdmId;
    }

    void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    String getTenantId() {
        return tenantId;
    }

    /** Milliseconds since the first request of the current login; 0 while idle. */
    synchronized long getConnectionDuration() {
        return connectStart == 0 ? 0 : System.currentTimeMillis() - connectStart;
    }

    /** Tells the native client the app id from the config. */
    void loginWithTenant(int appId) {
        Zcloud.setApp(appId);
    }

    /** Logs in with the tenant id and the device ids. */
    void loginWithTenant(final String tenantId) {
        this.tenantId = tenantId;
        send(LoginType.AUTO_HASH, () -> Zcloud.login(tenantId));
    }

    void loginManual(String acceptor, final String username, final String password) {
        setAcceptorIfGiven(acceptor);
        send(LoginType.MANUAL, () -> Zcloud.login(password, username));
    }

    void loginWithActivationLink(final String activationId, String cloudAddress) {
        setAcceptorIfGiven(cloudAddress);
        send(LoginType.ACTIVATION_TOKEN, () -> Zcloud.loginWithActivationId(activationId));
    }

    /** Logs in with the config's activation id, or else with its user name and password. */
    void loginWithConfig(final String username, final String password, final String activationId) {
        send(LoginType.CONFIG, () -> TextUtils.isEmpty(activationId)
                ? Zcloud.login(password, username)
                : Zcloud.loginWithActivationId(activationId));
    }

    void loginWithGood(String cloud, final String gdUserId, String gdAppId) {
        setAcceptorIfGiven(cloud);
        send(LoginType.GOOD, () -> Zcloud.loginForGood(gdUserId));
    }

    void loginWithInTune(String acceptor, final String downToken, final String jwt) {
        setAcceptorIfGiven(acceptor);
        send(LoginType.INTUNE, () -> Zcloud.loginWithInTune(downToken, jwt));
    }

    /** The MDM id given with the JWT is used when none is set. */
    void loginWithJwt(final String jwt, String backupMdmId) {
        if (TextUtils.isEmpty(mdmId)) {
            mdmId = backupMdmId;
        }
        send(LoginType.LICENSE_TOKEN, () -> Zcloud.loginWithJWT(jwt));
    }

    /** Ping logins go through the native IAM login; the Ping base URL is not passed on. */
    void loginWithPing(String acceptor, final String pingId, final String activationCode, String pingBaseUrl,
                       final String pingOrgAlias, final String pingEnvId) {
        setAcceptorIfGiven(acceptor);
        send(LoginType.PING, () -> Zcloud.loginWithIam(activationCode, pingId, pingOrgAlias, pingEnvId));
    }

    /** Resumes the session of the stored auth token. */
    void loginWithAuthToken(String token) {
        cancelPendingLogin();
        listener.onConnectionAttempt(context, LoginType.AUTH_TOKEN, acceptor);
        sessionActive = true;
        listener.onLoginSuccess(context, LoginType.AUTH_TOKEN, acceptor, token, tenantId);
    }

    /** Sends the last request again; the connection duration keeps counting from the first. */
    void retryLogin() {
        Runnable request;
        synchronized (this) {
            request = lastRequest;
        }
        if (request != null) {
            request.run();
        }
    }

    /** Drops the answer and timeout of the request that is out. */
    synchronized void cancelPendingLogin() {
        attempt++;
        pendingType = null;
    }

    /** Back to idle: nothing pending, nothing to retry, no connection time. */
    synchronized void reset() {
        cancelPendingLogin();
        lastRequest = null;
        connectStart = 0;
    }

    /** Ends the native session; the listener hears of the logout when a login had succeeded. */
    void clearSession() {
        Zcloud.logout();
        if (sessionActive) {
            sessionActive = false;
            listener.onLogout(context);
        }
    }

    private void setAcceptorIfGiven(String acceptor) {
        if (!TextUtils.isEmpty(acceptor)) {
            this.acceptor = acceptor;
        }
    }

    private void send(final LoginType type, final Callable<String> request) {
        final int sent;
        synchronized (this) {
            lastRequest = () -> send(type, request);
            if (connectStart == 0) {
                connectStart = System.currentTimeMillis();
            }
            sent = ++attempt;
            pendingType = type;
        }
        listener.onConnectionAttempt(context, type, acceptor);
        ThreadingHelper.getInstance().submit(() -> {
            String refusal;
            try {
                if (!TextUtils.isEmpty(tenantId)) {
                    Zcloud.setTenantId(tenantId);
                }
                if (!TextUtils.isEmpty(deviceId)) {
                    Zcloud.setUniqueDeviceId(deviceId);
                }
                if (!TextUtils.isEmpty(mdmId)) {
                    Zcloud.setUniqueMdmId(mdmId);
                }
                refusal = request.call();
            } catch (Exception e) {
                if (finish(sent)) {
                    listener.onException(context, e);
                }
                return;
            }
            if (!TextUtils.isEmpty(refusal)) {
                DetectionManager.log("Login refused: " + refusal);
                if (finish(sent)) {
                    listener.onAuthFailed(context, type);
                }
            } else {
                ThreadingHelper.getInstance().submit(() -> {
                    if (finish(sent)) {
                        listener.onConnectionError(context, type);
                    }
                }, LOGIN_TIMEOUT_MILLIS);
            }
        }, 0L);
    }

    /** Ends the pending login if it is still request 'sent'; false when it was answered or dropped. */
    private synchronized boolean finish(int sent) {
        if (sent != attempt || pendingType == null) {
            return false;
        }
        pendingType = null;
        return true;
    }

    private void onAuthToken(String token) {
        LoginType type;
        synchronized (this) {
            type = pendingType;
            if (type == null || TextUtils.isEmpty(token)) {
                return;
            }
            cancelPendingLogin();
        }
        sessionActive = true;
        listener.onLoginSuccess(context, type, acceptor, token, tenantId);
    }
}
