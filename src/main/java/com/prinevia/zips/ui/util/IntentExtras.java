/*
 * Reads the extras of an alert intent under a fixed set of keys and compares two such intents
 * field by field, so a caller can tell whether a new alert matches the one already shown. It also
 * checks whether a Threat's app or file is still on the device. The getters read single extras,
 * and intentsEqual is built from them. The threat helpers use the PackageManager of the shared app
 * context for package names and the file system for malware paths.
 */
package com.prinevia.zips.ui.util;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.prinevia.zdetection.api.v1.enums.ThreatCategory;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zips.base.ActivityUtils;

import java.io.File;

public class IntentExtras {
    public static final String BG_TITLE = "bg_title";
    public static final String BG_DETAIL = "bg_detail";
    public static final String BG_SEVERITY = "bg_severity";
    public static final String BG_SHOW_UNINSTALL = "bg_show_uninstall";
    public static final String BG_SHOW_DISCONNECT_WIFI = "bg_show_disconnect_wifi";
    public static final String BG_URL = "bg_url";
    public static final String BG_THREAT_CATEGORY = "bg_threat_category";
    public static final String BG_BUTTON_TITLE = "bg_button_title";
    public static final String BG_SHOW_DELETE = "bg_show_delete";

    /**
     * Both intents must be non-null, even when they are the same object, because hashCode is
     * called on each after the comparison. The threat category extra is not part of the
     * comparison, so two alerts that differ only in category count as equal.
     */
    public static boolean intentsEqual(Intent oldIntent, Intent newIntent) {
        boolean result = false;

        if (oldIntent == newIntent) {
            result = true;
        } else {
            // TextUtils.equals treats two nulls as equal, so a key missing from both intents
            // matches. The detail goes through getDetail, which trims it and turns null into "",
            // so "Found " and "Found" match, and so do a missing detail and an empty one.
            result = (
                    TextUtils.equals(getTitle(oldIntent), getTitle(newIntent)) &&
                            TextUtils.equals(getDetail(oldIntent), getDetail(newIntent)) &&
                            TextUtils.equals(getSeverity(oldIntent), getSeverity(newIntent)) &&
                            TextUtils.equals(getShowUninstall(oldIntent), getShowUninstall(newIntent)) &&
                            TextUtils.equals(getShowDelete(oldIntent), getShowDelete(newIntent)) &&
                            TextUtils.equals(getUrl(oldIntent), getUrl(newIntent)) &&
                            TextUtils.equals(getButtonTitle(oldIntent), getButtonTitle(newIntent)) &&
                            (getShowDisconnectWifi(oldIntent) == getShowDisconnectWifi(newIntent))
            );
        }

        String dbg = "    intentsEqual[" + oldIntent.hashCode() + "," + newIntent.hashCode() + "]: " + result;
        return result;
    }

    public static String getButtonTitle(Intent intent) {
        String result = intent.getStringExtra(BG_BUTTON_TITLE);
        String dbg = "ADMIN_BUTTON_TITLE[" + intent.hashCode() + "]: " + result;
        return result;
    }

    public static ThreatCategory getThreatCategory(Intent intent) {
        // The category is stored as an enum ordinal, and a missing extra defaults to UNKNOWN's
        // ordinal. The stored int indexes values() directly, so a number outside the enum's range
        // throws ArrayIndexOutOfBoundsException.
        int category = intent.getIntExtra(IntentExtras.BG_THREAT_CATEGORY, ThreatCategory.UNKNOWN.ordinal());
        String dbg = "TYPE[" + intent.hashCode() + "]: " + category;
        return ThreatCategory.values()[category];
    }

    public static String getUrl(Intent intent) {
        String result = intent.getStringExtra(IntentExtras.BG_URL);
        String dbg = "ADMIN_URL[" + intent.hashCode() + "]: " + result;
        return result;
    }

    public static String getTitle(Intent intent) {
        String result = intent.getStringExtra(BG_TITLE);
        String dbg = "TITLE[" + intent.hashCode() + "]: " + result;
        return result;
    }

    public static String getDetail(Intent intent) {
        String result = intent.getStringExtra(IntentExtras.BG_DETAIL);
        String dbg = "DETAIL[" + intent.hashCode() + "]: " + result;
        // Unlike the other string getters, this one never returns null. For example, null gives ""
        // and "  text " gives "text".
        return  result != null ? result.trim() : "";
    }

    public static String getSeverity(Intent intent) {
        String result = intent.getStringExtra(IntentExtras.BG_SEVERITY);
        String dbg = "SEVERITY[" + intent.hashCode() + "]: " + result;
        return result;
    }

    /**
     * This flag and the delete flag are kept as string extras, not booleans, so intentsEqual
     * compares their text.
     */
    public static String getShowUninstall(Intent intent) {
        String result = intent.getStringExtra(IntentExtras.BG_SHOW_UNINSTALL);
        String dbg = "SHOW_UNINSTALL[" + intent.hashCode() + "]: " + result;
        return result;
    }

    public static String getShowDelete(Intent intent) {
        String result = intent.getStringExtra(IntentExtras.BG_SHOW_DELETE);
        String dbg = "SHOW_DELETE[" + intent.hashCode() + "]: " + result;
        return result;
    }

    public static boolean getShowDisconnectWifi(Intent intent) {
        // This is the only boolean flag, and it defaults to false when the extra is absent.
        boolean result = intent.getBooleanExtra(IntentExtras.BG_SHOW_DISCONNECT_WIFI, false);
        String dbg = "SHOW_DISCONNECT_WIFI[" + intent.hashCode() + "]: " + result;
        return result;
    }

    /**
     * An installed package takes priority. If a package name is set but is not installed, the
     * check falls through to the malware path, so a threat with both can still count as present
     * through its file.
     */
    public static boolean isThreatPresent(Threat threat) {
        final boolean hasInstalledPackage = isInstalledPackage(threat);
        if (hasInstalledPackage) {
            try {
                // This repeats the lookup that isInstalledPackage just made. If the package is
                // removed between the two calls, NameNotFoundException makes the result false.
                ApplicationInfo ai = ActivityUtils.getAppContext().getPackageManager().getApplicationInfo(threat.getPackageName(), 0);
                return ai != null;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        } else if (hasValidMalwarePath(threat)) {
            return new File(threat.getMalwarePath()).exists();
        }
        return false;
    }

    /**
     * A null or empty path gives false before the path is passed to AppUtils2.isValidPath.
     */
    public static boolean hasValidMalwarePath(Threat threat) {
        return !TextUtils.isEmpty(threat.getMalwarePath()) && AppUtils2.isValidPath(threat.getMalwarePath());
    }

    public static boolean isInstalledPackage(Threat threat) {
        boolean result = false;
        // A null or empty package name skips the lookup and gives false. A name that is not
        // installed throws NameNotFoundException, which also leaves the result false.
        if (!TextUtils.isEmpty(threat.getPackageName())) {
            try {
                ApplicationInfo ai = ActivityUtils.getAppContext().getPackageManager().getApplicationInfo(threat.getPackageName(), 0);
                result = ai != null;
            } catch (PackageManager.NameNotFoundException e) {
                // do nothing!
            }
        }
        return result;
    }

}
