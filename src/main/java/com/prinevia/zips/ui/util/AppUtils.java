package com.prinevia.zips.ui.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import com.prinevia.zdetection.service.ZVpnService;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.ZipsApp;
import com.prinevia.zlog.ZLog;

/**
 * Build and product switches of this app. The debug switches follow the debuggable flag of the
 * installed application; the product switches are fixed for this (non-billing) build.
 */
public class AppUtils {

    public static boolean isDebugBuild() {
        ZipsApp app = ZipsApp.getInstance();
        return app != null && (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isDebug() {
        return isDebugBuild();
    }

    public static boolean isTestBuild() {
        return isDebugBuild();
    }

    public static boolean isDebugLoggingEnabled() {
        return isDebugBuild();
    }

    public static boolean isLoggingEnabled() {
        return isDebugBuild();
    }

    public static boolean isPackageInstallerSelectable() {
        return isDebugBuild();
    }

    public static boolean isEulaRequired(Context context) {
        return true;
    }

    public static boolean confirmEulaDecline(Context context) {
        return true;
    }

    public static boolean canDeleteLogWithActiveThreats(Context context) {
        return false;
    }

    public static boolean isIntuneAllowed(Context context) {
        return true;
    }

    public static boolean isOfflineModeAllowed(Context context) {
        return false;
    }

    public static boolean isSubscriptionMode(Context context) {
        return false;
    }

    public static boolean usesImei(Context context) {
        return false;
    }

    public static boolean isDangerZoneSupported(Context context) {
        return true;
    }

    public static boolean isPackageInstallerSupported(Context context) {
        return true;
    }

    public static boolean isRefreshSupported() {
        return true;
    }

    public static boolean isUnsecuredNetworkTrustEnabled() {
        return true;
    }

    public static boolean showNetworkName(Context context) {
        return true;
    }

    public static boolean useCustomTabs(Context context) {
        return true;
    }

    public static boolean isAppRiskEnabled(Context context) {
        return ZipsStatistics.getBooleanStat(context, "STAT_APPRISK_ENABLED", false);
    }

    public static boolean isSiteInsightEnabled(Context context) {
        return ZVpnService.isPhishingVpnEnabled();
    }

    /**
     * Phones narrower than 360dp.
     */
    public static boolean isSmallDisplay(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp < 360;
    }

    public static boolean isTablet(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        return configuration.smallestScreenWidthDp >= 600;
    }

    public static void logDisplayInfo(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        ZLog.d("Display", "widthPixels", metrics.widthPixels, "heightPixels", metrics.heightPixels,
                "density", metrics.density, "smallestWidthDp", context.getResources().getConfiguration().smallestScreenWidthDp);
    }
}
