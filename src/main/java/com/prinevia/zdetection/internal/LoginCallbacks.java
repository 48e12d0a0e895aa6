/*
 * Turns LoginHandler outcomes into DetectionManager state changes: each callback logs, updates the
 * cloud and error state through updateDetectionState, and in most cases resets the manager's login
 * handler. A successful login persists the auth token, acceptor, tenant and login time in the
 * "zcloud" preferences and then starts native detection. Failures either clear stored identifiers,
 * or retry or reset depending on the login type and how long the connection has been tried. The
 * callbacks use mgr.loginHandler directly, so the manager must have created its handler before any
 * callback fires.
 */
package com.prinevia.zdetection.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import com.prinevia.config.ConfigController;
import com.prinevia.config.EntitlementFeature;
import com.prinevia.config.Version;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.DeviceIdHelper;
import com.prinevia.zdetection.utils.ZipsStatistics;

import java.io.File;

/**
 * Defines the actions for handling callbacks related to LoginHandler instances
 */
class LoginCallbacks implements LoginHandler.LoginListener {

    /**
     * The manager whose state is updated and whose login handler is reset or retried.
     */
    private final DetectionManager mgr;

    LoginCallbacks(DetectionManager manager) {
        mgr = manager;
    }

    @Override
    public void onAuthFailed(Context context, LoginHandler.LoginType failType) {
        DetectionManager.log("onAuthFailed(" + failType + ")");
        ZDetectionInternal.logEvent(ZLogLevel.WARNING,"Auth Failed: " + failType.name());
        // A failed authentication clears the acceptor and both device IDs and stops detection;
        // AUTO_HASH failures are reported as LOGIN_CANCELLED, the rest as AUTH_FAILED.
        mgr.setAcceptor(context, "");
        mgr.stopNativeDetection();

        DeviceIdHelper.create().setDeviceId(context, "");
        DeviceIdHelper.create().setManagedDeviceId(context, "");

        mgr.loginHandler.reset();

        if (failType == LoginHandler.LoginType.AUTO_HASH) {
            mgr.updateDetectionState(ZCloudState.NOT_RUNNING, null, ZErrorState.LOGIN_CANCELLED);
        } else {
            mgr.updateDetectionState(ZCloudState.NOT_RUNNING, null, ZErrorState.AUTH_FAILED);
        }
    }

    @Override
    public void onConnectionAttempt(Context context, LoginHandler.LoginType attemptType, String existingProfile) {
        DetectionManager.log("onConnectionAttempt(" + attemptType + "," + existingProfile + ")");
        ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Connecting to " + existingProfile);
        mgr.updateDetectionState(ZCloudState.AUTHENTICATING, null, ZErrorState.NO_ERROR);
    }

    @Override
    public void onConnectionError(Context context, LoginHandler.LoginType attemptType) {
        DetectionManager.log("onConnectionError(" + attemptType + "): duration=" + mgr.loginHandler.getConnectionDuration());
        ZDetectionInternal.logEvent(ZLogLevel.WARNING, "Connection Error: " + attemptType.name());

        // We need to automatically retry the connection attempt
        if (attemptType != LoginHandler.LoginType.AUTO_HASH && mgr.loginHandler.getConnectionDuration() < mgr.staleThresholdMillis) {

            // Types outside the four retryable ones record CONNECTION_ERROR and reset without
            // retrying.
            if (attemptType != LoginHandler.LoginType.AUTH_TOKEN &&
                    attemptType != LoginHandler.LoginType.CONFIG &&
                    attemptType != LoginHandler.LoginType.LICENSE_TOKEN &&
                    attemptType != LoginHandler.LoginType.ACTIVATION_TOKEN) {
                mgr.updateDetectionState(ZCloudState.NOT_RUNNING, null, ZErrorState.CONNECTION_ERROR);
                DetectionManager.log("\tResetting the LoginHandler on error.");
                mgr.loginHandler.reset();
            } else {
                // CONFIG and ACTIVATION_TOKEN retry without changing the state; the two token
                // types mark CONNECTION_ERROR first.
                if (attemptType == LoginHandler.LoginType.AUTH_TOKEN || attemptType == LoginHandler.LoginType.LICENSE_TOKEN) {
                    mgr.updateDetectionState(ZCloudState.NOT_RUNNING, null,  ZErrorState.CONNECTION_ERROR);
                }

                DetectionManager.log("\tAutomatically retying to login on connection error...");
                mgr.loginHandler.retryLogin();
            }
        } else {
            mgr.updateDetectionState(ZCloudState.NOT_RUNNING, null,  ZErrorState.LOGIN_CANCELLED);
            mgr.loginHandler.reset();
        }

        // Whatever the login outcome, the engine starts when a license is loaded and detection is
        // not limited to logged-in devices.
        if (!ConfigController.isFeatureEnabled(EntitlementFeature.DETECTION_ONLY_AFTER_LOGIN) &&
                ConfigController.hasLicense()) {
            mgr.startNativeDetection();
        }
    }

    @Override
    public void onException(Context context, Exception exception) {
        DetectionManager.log("onException(): " + exception.toString());
        ZDetectionInternal.logEvent(ZLogLevel.WARNING, "Login exception: " + exception);

        if(exception instanceof com.prinevia.config.LicenseException) {
            // Only the error part changes; cloud and engine states are kept, with the exception
            // text as error info.
            mgr.updateDetectionState(null, null,  ZErrorState.LICENSE_INVALID, exception.toString());
        } else {
            mgr.updateDetectionState(null, null,  ZErrorState.CONNECTION_ERROR, exception.toString());
        }
        mgr.loginHandler.reset();
    }

    @Override
    public void onLicenseExpired(Context context, LoginHandler.LoginType licenseType) {
        DetectionManager.log("onLicenseExpired()");
        ZDetectionInternal.logEvent(ZLogLevel.WARNING,
                "License Expired: " + licenseType.name());

        // For AUTO_HASH an expired license is reported as NO_ERROR; in both cases the engine is
        // still started.
        if( licenseType == LoginHandler.LoginType.AUTO_HASH ) {
            mgr.updateDetectionState(ZCloudState.NOT_RUNNING, null, ZErrorState.NO_ERROR);
        } else {
            mgr.updateDetectionState(ZCloudState.NOT_RUNNING, null,  ZErrorState.LICENSE_EXPIRED);
        }
        mgr.startNativeDetection();
        mgr.loginHandler.reset();
    }

    @Override
    public void onLoginSuccess(Context context, LoginHandler.LoginType loginType, String acceptor, String loginValues, String tenantId) {
        // The auth token is not written to the log.
        DetectionManager.log("onLoginSuccess(" + acceptor + "," + loginType + "," + (TextUtils.isEmpty(loginValues) ? "" : "***") + "," + tenantId + ")");
        ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Logged in via " + loginType.name());

        // Reset runs before anything is persisted.
        mgr.loginHandler.reset();

        if (!TextUtils.isEmpty(loginValues)) {
            DetectionManager.getInstance().saveAuthToken(context, loginValues);
        }

        if (!TextUtils.isEmpty(acceptor)) {
            // The acceptor is written to the config and preferences only when it differs from the
            // currently resolved one.
            if (!TextUtils.equals(acceptor, mgr.getAcceptor(context))) {
                ConfigController.setAcceptor(acceptor);
                mgr.setAcceptor(context, acceptor);
            }
        }
        // The statistic is refreshed even when the login returned no acceptor.
        ZipsStatistics
                .setStat("STAT_CURRENT_ACCEPTOR", mgr.getAcceptor(context));

        SharedPreferences.Editor editor = context.getSharedPreferences("zcloud", Context.MODE_PRIVATE).edit();
        if (!TextUtils.isEmpty(tenantId)) {
            editor.putString("login", tenantId);
        }
        // Auth-token logins leave last_login_date alone, so the ignore_login_before check in
        // processConfig compares against the last login made with other credentials.
        if (loginType != LoginHandler.LoginType.AUTH_TOKEN) {
            editor.putLong("last_login_date", System.currentTimeMillis());
        }
        editor.apply();

        // Only the first login ever is stamped; later logins keep the original value.
        if (ZipsStatistics.getLStat("STAT_LOGIN_DATE") == 0) {
            DetectionManager.log("\tSetting first login time.");
            ZipsStatistics.setStat("STAT_LOGIN_DATE", System.currentTimeMillis());
        }

        /// Query the threats content provider once after login.
        Cursor cursor = context.getContentResolver().query(
                ZDetectionProvider.getContentUriThreats(context),
                null, null, null, null);
        if (cursor != null)
            cursor.close();

        // Compares the stored LAST_BUILDID with a fixed value; on mismatch it deletes the legacy
        // file and stores that value, so the cleanup runs once until the stored value differs
        // again.
        String lastBuildId = context.getSharedPreferences("zcloud", Context.MODE_PRIVATE).getString("LAST_BUILDID", "");
        if ("12988".equals(lastBuildId) == false) {
            boolean deleted = new File(context.getFilesDir(), "zstorage.raw").delete();
            if (deleted) {
                DetectionManager.log("\tCleaned up legacy zstorage file");
            }
            context.getSharedPreferences("zcloud", Context.MODE_PRIVATE).edit().putString("LAST_BUILDID", "12988").apply();
        }

        // Cloud state becomes RUNNING before the engine is started.
        mgr.updateDetectionState(ZCloudState.RUNNING, null, ZErrorState.NO_ERROR);
        mgr.startNativeDetection();

        if (!Version.IS_RELEASE_VER) {
            ThreatUtil.printThreatsInstalled();
        }
    }

    @Override
    public void onLogout(Context context) {
        DetectionManager.log("onLogout(): ");
        ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Logged out");

        // Only records LOGGED_OUT; the handler is not reset and the engine is not stopped here.
        mgr.updateDetectionState(ZCloudState.NOT_RUNNING, null,  ZErrorState.LOGGED_OUT);
    }

    @Override
    public void onLicenseLimitExceeded(Context context , LoginHandler.LoginType loginType) {
        DetectionManager.log("onLicenseLimitExceeded");
        // The handler is reset after the state change, as in the other failure callbacks.
        mgr.updateDetectionState(ZCloudState.NOT_RUNNING , null ,  ZErrorState.LICENSE_LIMIT_EXCEEDED);
        mgr.loginHandler.reset();
    }
}
