/*
 * Handles boot and package-replacement broadcasts. After an app update it reapplies the built-in
 * license key. A locked boot outside a work profile ends the process. When no user is logged in,
 * it either starts periodic background work (if a stored auth token or an auto-login config
 * exists) or raises the EULA notification flag. A failure while setting the key returns early and
 * skips all later checks.
 */
package com.prinevia.zips;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zlog.ZLog;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Zcloud.no_op_load();
        ZLog.i("BootReceiver: action=" + intent.getAction());

        if (TextUtils.equals(intent.getAction(), Intent.ACTION_MY_PACKAGE_REPLACED)) {
            ZLog.i("Package replaced - see if the token changed too.");

            // A null or empty key leaves the current license untouched, because TextUtils.isEmpty
            // treats both the same way.
            final String licenseKey = TierProvider.create().describe(TierProvider.Tier.BUILT_IN);

            if (!TextUtils.isEmpty(licenseKey)) {
                ZLog.i("\tSetting the build in token.");

                try {
                    ZDetection.setLicenseKey(ZipsApp.getInstance().getApplicationContext(), licenseKey.getBytes());
                } catch (Exception e) {
                    ZLog.i("\tException: " + e);
                    // Returning here skips the locked-boot and login handling below for this
                    // broadcast.
                    return;
                }
            }
        }

        /* A locked boot outside a work profile ends the process. */
        if (TextUtils.equals(intent.getAction(), Intent.ACTION_LOCKED_BOOT_COMPLETED) &&
                !ZDetectionInternal.isWorkProfile()) {

            System.exit(-1);
        }

        if (!ZDetectionInternal.isLoggedIn()) {
            // Either a saved auth token or an auto-login config is enough to start the periodic
            // worker instead of waiting for a manual login.
            boolean shouldAutoLogin = ZDetectionInternal.hasAuthToken(context) ||
                    ZDetectionInternal.hasConfigToAutoLogin(context);

            if (shouldAutoLogin) {
                ZDetectionInternal.startPeriodicWorker(context);
            } else {
                // The EULA requirement is checked only when auto-login is not possible.
                if (ZipsApp.getInstance().getEulaManager().requiresEulaAcceptance()) {
                    ZipsApp.getInstance().setEulaNotification(true);
                }
            }
        }
    }
}
