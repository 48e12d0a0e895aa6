/*
 * Decides from stored policy statistics whether the local phishing VPN should run, and then turns
 * phishing on or off to match. applyPolicy asks shouldBeRunning, which reads boolean stats through
 * ZipsStatistics, and then calls the private enable or disable path. When the VPN service is
 * already running, either change is handed to it as a runnable. When it is not running, disabling
 * only clears the stored phishing flag, while enabling asks for VPN permission, optionally with a
 * justification intent.
 */
package com.prinevia.zdetection.utils;

import android.content.Context;
import android.content.Intent;

import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.service.ZVpnService;
import com.prinevia.zlog.ZLog;

public class VpnUtil {

    /**
     * Disabling never starts the service: a running service gets the disabler runnable, and a
     * stopped one only has its phishing flag cleared.
     */
    private static void disablePhishing(Context context) {
        log("disablePhishing");
        if ( ZVpnService.isRunning() ) {
            ZVpnService.runOnVpnService(context, PhishingDisabler.INSTANCE);
        } else {
            ZVpnService.setIsPhishingVpnEnabled(false);
        }
    }

    private static void log(final String msg, final Object... args) {
        ZLog.i("VpnUtil: " + msg, args);
    }

    /**
     * @return true if regular user have the option to toggle the phishing VPN
     */
    public static boolean allowUserControl() {
        // This defaults to true, so a policy that never set this stat leaves the toggle with the
        // user.
        final boolean allow = ZipsStatistics.getBooleanStat("STAT_PHISHING_LOCAL_VPN_USER_CONTROL", true);

        log("allowUserControl: " + allow);

        return allow;
    }

    /**
     * This method check if the device policy indicates that the phishing should be enabled, and enable it, or disable it if that is
     * the case.
     */
    public static void applyPolicy(final Context context) {
        log("applyPolicy");

        if ( shouldBeRunning() ) {
            enablePhishing(context);
        } else {
            disablePhishing(context);
        }
    }

    private static void enablePhishing(Context context) {
        log("enablePhishing");
        // A running service needs no new permission request, so the enabler is simply run on it.
        if (ZVpnService.isRunning()) {
            ZVpnService.runOnVpnService(context, PhishingEnabler.instance);
            return;
        }

        Intent justificationIntent = null;
        // The justification intent is fetched only while the shown stat is false or absent;
        // otherwise null is passed on.
        if (!ZipsStatistics.getBooleanStat("STAT_VPN_JUSTIFICATION_SHOWN", false)) {
            justificationIntent = ZDetectionInternal.getConfiguration().getJustificationIntent(context);
        }

        ZVpnService.enableLocalVpnAndAskPermission(context, PhishingEnabler.instance, justificationIntent);

    }

    public static boolean hasUserToggledOnVpn() {
        // If the user has never toggled the VPN, the policy's auto-start setting is used as the
        // default.
        final boolean enabled = ZipsStatistics.getBooleanStat("STAT_VPN_USER_ENABLED", shouldAutoStart());

        return enabled;
    }

    public static boolean isPhishingFeatureEnabled() {
        final boolean isPhishingFeatureEnabled = ZipsStatistics.getBooleanStat("STAT_PHISHING_FEATURE_ENABLED", false);

        log("isPhishingFeatureEnabled: " + isPhishingFeatureEnabled);

        return isPhishingFeatureEnabled;
    }

    /**
     * @return true if sharing of phishing URL(s) is enabled
     */
    public static boolean isPhishingSharingEnabled() {
        final boolean isPhishingSharingEnabled = ZipsStatistics.getBooleanStat("STAT_PHISHING_URL_SHARING", false);

        log("isPhishingSharingEnabled: " + isPhishingSharingEnabled);

        return isPhishingSharingEnabled;
    }

    public static boolean shouldAutoStart() {
        final boolean enabled = ZipsStatistics.getBooleanStat("STAT_PHISHING_LOCAL_VPN", false);

        log("shouldAutoStart: " + enabled);

        return enabled;
    }

    /**
     * The feature flag is checked first, and user control then takes precedence over auto-start.
     * For example, with the feature on, user control on and STAT_VPN_USER_ENABLED false, the
     * result is false even when STAT_PHISHING_LOCAL_VPN is true. With user control off, that
     * auto-start stat alone decides.
     */
    public static boolean shouldBeRunning() {
        if (!isPhishingFeatureEnabled()) {
            log("\tPhishing is not enabled in the policy.");
            return false;
        }
        if (allowUserControl()) {
            log("\tPhishing is enabled to allow user control in the policy.");
            if (hasUserToggledOnVpn()) {
                log("\tPhishing auto-starting");
                return true;
            }
            log("\tPhishing is toggled off by user");
            return false; // if user controlled the auto start is ignored
        }
        if (shouldAutoStart()) {
            log("\tPhishing is enabled to auto-start in the policy.");
            return true;
        }
        return false;
    }
}
