/*
 * Stores and reads named statistics, flags and dates in one private SharedPreferences file,
 * "zcore_stats", through a singleton that holds a Context. Every static getter and setter goes
 * through loadPreferences, which creates or reuses the singleton from
 * ZDetectionInternal.getAppContext(). When that singleton has no context, reads return fixed
 * defaults and writes are dropped, leaving only a log line. Writes use apply, so they are queued
 * rather than written before the call returns. Daily activity counters are kept under keys built
 * from a day number and are summed over a window of days, and formatLong turns large counts into
 * short strings with unit letters.
 */
package com.prinevia.zdetection.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zips.Zips;
import com.prinevia.zlog.ZLog;

import java.util.Date;
import java.util.Set;

@SuppressWarnings("unused")
public class ZipsStatistics {

    /**
     * Shared singleton used by all static methods; getInstance replaces it whenever it is null or
     * its context is null.
     */
    private static ZipsStatistics instance;

    /**
     * The string values, not the constant names, are the stored preference keys, so changing a
     * value leaves any data saved under the old key unread.
     */
    public  static final String STAT_DETECTION_START                          = "STAT_DETECTION_START";
    public  static final String STAT_DETECTION_STOP                           = "STAT_DETECTION_STOP";
    public  static final String STAT_APPRISK_SCAN_DATE                        = "STAT_APPRISK_SCAN_DATE";
    public  static final String STAT_APPRISK_ENABLED                          = "STAT_APPRISK_ENABLED";
    public  static final String STAT_EXTENDED_LOGGING                         = "STAT_EXTENDED_LOGGING";
    public  static final String STAT_LOCATION_REQUIRED                        = "STAT_LOCATION_REQUIRED";
    public  static final String STAT_VERIFY_APPS_ENABLED                      = "STAT_VERIFY_APPS_ENABLED";
    public  static final String STAT_MALWARE_DATE                             = "STAT_MALWARE_DATE";
    public  static final String STAT_MALWARE_PERCENT                          = "STAT_MALWARE_PERCENT";
    public  static final String STAT_MALWARE_START                            = "STAT_MALWARE_START";
    public  static final String STAT_MANUAL_MALWARE_DATE                      = "STAT_MANUAL_MALWARE_DATE";
    public  static final String STAT_PRIVACY_DOWNLOAD_DATE                    = "STAT_PRIVACY_DOWNLOAD_DATE";
    public  static final String STAT_WHITELIST_DOWNLOAD_DATE                  = "STAT_WHITELIST_DOWNLOAD_DATE";
    public  static final String STAT_CERT_UPDATE_DATE                         = "STAT_CERT_UPDATE_DATE";
    public  static final String STAT_TRM_DOWNLOAD_DATE                        = "STAT_TRM_DOWNLOAD_DATE";
    public  static final String STAT_AP_WHITELIST_UPDATE_DATE                 = "STAT_AP_WHITELIST_UPDATE_DATE";
    public  static final String STAT_BLUEBORNE_ENABLED                        = "STAT_BLUEBORNE_ENABLED";
    public  static final String STAT_DANGERZONE_ENABLED                       = "STAT_DANGERZONE_ENABLED";
    public  static final String STAT_ANDROID_NOT_UPDATED_ENABLED             = "STAT_ANDROID_NOT_UPDATED_ENABLED";
    public  static final String STAT_MALWARE_UPDATE_DATE                      = "STAT_MALWARE_UPDATE_DATE";
    public  static final String STAT_PHISHING_DB_UPDATE                       = "STAT_PHISHING_DB_UPDATE";
    public  static final String STAT_LOGIN_DATE                               = "STAT_LOGIN_DATE";
    public  static final String STAT_PRIVACY_ACCURACY                         = "STAT_PRIVACY_ACCURACY";
    public  static final String STAT_PRIVACY_NAME                             = "STAT_PRIVACY_NAME";
    public  static final String STAT_CURRENT_ACCEPTOR                         = "STAT_CURRENT_ACCEPTOR";
    public  static final String STAT_REFERRER_ACCEPTOR                        = "STAT_REFERRER_ACCEPTOR";
    public  static final String STAT_VULNERABLE_OS_NON_UPGRADABLE_ENABLED     = "STAT_VULNERABLE_OS_NON_UPGRADABLE_ENABLED";
    public  static final String STAT_ROGUE_ACCESS_NEARBY_ENABLED              = "STAT_ROGUE_ACCESS_NEARBY_ENABLED";
    public  static final String STAT_ROGUE_CONNECTED_WIFI_BSSID               = "STAT_ROGUE_CONNECTED_WIFI_BSSID";
    public  static final String STAT_ROGUE_NEARBY_WIFI_BSSID                  = "STAT_ROGUE_NEARBY_WIFI_BSSID";
    public  static final String STAT_COGITO_ENABLED                           = "STAT_COGITO_ENABLED";
    public  static final String STAT_COGITO_THRESHOLD                         = "STAT_COGITO_THRESHOLD";
    public  static final String STAT_ZPROTECT_CONFIG_ENABLED                  = "STAT_ZPROTECT_CONFIG_ENABLED";
    public  static final String STAT_PUSH_TOKEN                               = "STAT_PUSH_TOKEN";
    /**
     * The stored key ends in "_V2" although the constant name does not, so values saved under the
     * plain name are not read through this constant.
     */
    public  static final String STAT_PUSH_TOKEN_REGISTERED                    = "STAT_PUSH_TOKEN_REGISTERED_V2";
    public  static final String STAT_RULE_STATS                               = "STAT_RULE_STATS";
    public  static final String STAT_KNOX_ADVANCED_MTD_ENABLED                = "STAT_KNOX_ADVANCED_MTD_ENABLED";
    public  static final String STAT_KNOX_ADVANCED_MTD_ENABLED_DATE           = "STAT_KNOX_ADVANCED_MTD_ENABLED_DATE";
    public  static final String STAT_KNOX_ADVANCED_MTD_DATA_LOSS_PREVENTION   = "STAT_KNOX_ADVANCED_MTD_DATA_LOSS_PREVENTION";

    public  static final String STAT_ZPROTECT_BLOCKED_HTML_PAGE              = "STAT_ZPROTECT_BLOCKED_HTML_PAGE";
    public  static final String STAT_ZPROTECT_SINKHOLE_ENABLED                = "STAT_ZPROTECT_SINKHOLE_ENABLED";
    public  static final String STAT_ZPROTECT_DISPLAY_NAME                    = "STAT_ZPROTECT_DISPLAY_NAME";
    public  static final String STAT_ZPROTECT_DISABLE_SINKHOLE_NOTIFICATIONS  = "STAT_ZPROTECT_DISABLE_SINKHOLE_NOTIFICATIONS";
    public  static final String STAT_ZPROTECT_PHISHING_ENABLED                = "STAT_ZPROTECT_PHISHING_ENABLED";
    public  static final String STAT_ZPROTECT_PHISHING_BLACKLIST              = "STAT_ZPROTECT_PHISHING_BLACKLIST";
    public  static final String STAT_ZPROTECT_PHISHING_WHITELIST              = "STAT_ZPROTECT_PHISHING_WHITELIST";

    // Phishing
    public  static final String STAT_PHISHING_FEATURE_ENABLED                       = "STAT_PHISHING_FEATURE_ENABLED";
    public  static final String STAT_PHISHING_URL_SHARING                           = "STAT_PHISHING_URL_SHARING";
    public  static final String STAT_PHISHING_ACTION_BLOCK                          = "STAT_PHISHING_ACTION_BLOCK";
    public  static final String STAT_PHISHING_PRINEVIA_WHITELIST_DOMAINS           = "STAT_PHISHING_PRINEVIA_WHITELIST_DOMAINS";
    public  static final String STAT_PHISHING_LOCAL_VPN                             = "STAT_PHISHING_LOCAL_VPN";
    public  static final String STAT_PHISHING_LOCAL_VPN_USER_CONTROL                = "STAT_PHISHING_LOCAL_VPN_USER_CONTROL";
    public  static final String STAT_PHISHING_REMOTE_INSPECTION                     = "STAT_PHISHING_REMOTE_INSPECTION";
    public  static final String STAT_PHISHING_THRESHOLD                             = "STAT_PHISHING_THRESHOLD";
    public  static final String STAT_PHISHING_BLACKLIST_INFO                        = "STAT_PHISHING_BLACKLIST_INFO";
    public  static final String STAT_PHISHING_DOWNLOAD_DATE                         = "STAT_PHISHING_DOWNLOAD_DATE";
    public  static final String STAT_PHISHING_REVISION_BLACKLIST                    = "STAT_PHISHING_REVISION_BLACKLIST";
    public  static final String STAT_PHISHING_REVISION_WHITELIST                    = "STAT_PHISHING_REVISION_WHITELIST";
    public  static final String STAT_PHISHING_REVISION_SAFEBROWSING                 = "STAT_PHISHING_REVISION_SAFEBROWSING";
    public  static final String STAT_PHISHING_LOCAL_CLASSIFIER_DETECTION            = "STAT_PHISHING_LOCAL_CLASSIFIER_DETECTION";
    public  static final String STAT_PHISHING_CLASSIFIER_ENABLED                    = "STAT_PHISHING_CLASSIFIER_ENABLED";
    public  static final String STAT_PHISHING_STATS_URLS                            = "STAT_PHISHING_STATS_URLS";
    public  static final String STAT_PHISHING_STATS_STEP_                           = "STAT_PHISHING_STATS_STEP_";

    // Wi-Fi
    public static final String  STAT_WIFI_CONNECTED                                 = "STAT_WIFI_CONNECTED";
    public static final String  STAT_WIFI_DISCONNECTED                              = "STAT_WIFI_DISCONNECTED";
    public static final String  STAT_WIFI_FORCE_DISCONNECT                          = "STAT_WIFI_FORCE_DISCONNECT";

    public  static final String STAT_BLOCK_REMOTE_SCAN  = "STAT_BLOCK_REMOTE_SCAN";

    public  static final String STAT_BLOCK_ZBLB_SCAN    = "STAT_BLOCK_ZBLB_SCAN";

    public  static final String STAT_NETWORK_STATUS      = "STAT_NETWORK_STATUS";

    /**
     * Unlike the other keys, this value is lower case and has no STAT_ prefix.
     */
    public static final String STAT_DEFAULT_TRM_SIGNATURE = "default_trm_sig";

    /**
     * Prefix for daily activity counters: getActivityCounter reads keys of the form prefix + day
     * number + counter name, so day 100 and "APP" give "STAT_ACTIVITY_100APP".
     */
    public static final String STAT_ACTIVITY_ = "STAT_ACTIVITY_";

    public static final String STAT_CUSTOMER_NAME = "STAT_CUSTOMER_NAME";

    public static final String USER_VPN_TUNNEL_STATE    = "USER_VPN_TUNNEL_STATE";

    public static final String STAT_VPN_JUSTIFICATION_SHOWN             = "STAT_VPN_JUSTIFICATION_SHOWN";
    public static final String STAT_VPN_USER_ENABLED                    = "STAT_VPN_USER_ENABLED";
    public static final String STAT_VPN_IN_TRM_RESPONSE                 = "STAT_VPN_IN_TRM_RESPONSE";
    public static final String STAT_VPN_TUNNEL_IN_TRM_RESPONSE          = "STAT_VPN_TUNNEL_IN_TRM_RESPONSE";

    /**
     * The stored prefix is "COLLECT_", not the constant's name; getCollectStat appends a
     * ThreatType value to it.
     */
    public static final String  THREAT_COLLECTION_                        = "COLLECT_";


    /**
     * May be null, and then getPreferences returns null and every read or write falls back to its
     * default path.
     */
    private Context context;

    private ZipsStatistics(final Context context) {
        this.context = context;
    }

    /**
     * Returns 0 both for a missing key and when there is no context, so callers cannot tell an
     * unset stat from a stored zero.
     */
    public static long getLStat(final String name) {
        final SharedPreferences sharedPreferences = loadPreferences();
        if (sharedPreferences != null) {
            long value = sharedPreferences.getLong(name, 0);
            return value;
        } else {
            logMessage("\tContext is still null. Returning default.");
            return 0;
        }
    }

    public static void setStat(final String name, final long value){
        logMessage("setStat: " + name + " value:" + value);
        SharedPreferences sp = loadPreferences();
        if (sp != null) {
            // apply queues the write, so a read made right after this call in the same process
            // still sees the new value through the SharedPreferences instance.
            sp.edit().putLong(name, value).apply();
        } else {
            logMessage("\tContext is still null. Returning default.");
        }
    }

    public static void setStat(final String name, final float value){
        logMessage("setStat: " + name + " value:" + value);
        SharedPreferences sp = loadPreferences();
        if (sp != null) {
            sp.edit().putFloat(name, value).apply();
        } else {
            logMessage("\tContext is still null. Returning default.");
        }
    }

    /**
     * A null value passed to putString is treated by SharedPreferences as removing the key.
     */
    public static void setStat(final String name, final String value){
        logMessage("setStat: " + name + " value:" + value);
        SharedPreferences sp = loadPreferences();
        if (sp != null) {
            sp.edit().putString(name, value).apply();
        } else {
            logMessage("\tContext is still null. Returning default.");
        }
    }

    public static void setStat(final String name, final Set<String> value){
        logMessage("setStat: " + name + " value:" + value);
        SharedPreferences sp = loadPreferences();
        if (sp != null) {
            sp.edit().putStringSet(name, value).apply();
        } else {
            logMessage("\tContext is still null. Returning default.");
        }
    }


    public static String getStat(final String name) {
        final SharedPreferences sharedPreferences = loadPreferences();
        if (sharedPreferences != null) {
            // A missing key gives the empty string, the same value returned when no context
            // exists.
            String value = sharedPreferences.getString(name,"");
            return value;
        } else {
            logMessage("\tContext is still null. Returning default.");
            return "";
        }
    }

    public static Set<String> getSetStat(final String name) {
        final SharedPreferences sharedPreferences = loadPreferences();
        if (sharedPreferences != null) {
            // Unlike the other getters, a missing key or a missing context gives null, so callers
            // must check for null before using the set.
            Set<String> value = sharedPreferences.getStringSet(name,null);
            return value;
        } else {
            logMessage("\tContext is still null. Returning default.");
            return null;
        }
    }


    public static boolean getBooleanStat(final String name, final boolean defaultValue) {
        final SharedPreferences sharedPreferences = loadPreferences();
        if (sharedPreferences != null) {
            boolean value = sharedPreferences.getBoolean(name, defaultValue);
            logMessage("getBooleanStat: " + name + "=" + value);
            return value;
        } else {
            logMessage("\tContext is still null. Returning default.");
            return defaultValue;
        }
    }

    /**
     * The type must be non-null because its value is appended to the prefix. The null check uses
     * this instance's preferences, but the read goes through the static getBooleanStat and the
     * singleton. So a missing preferences file gives true, while a missing key gives false.
     */
    public boolean getCollectStat(final ThreatType type) {
        final SharedPreferences sharedPreferences = getPreferences();

        String  statName = THREAT_COLLECTION_+type.getValue();
        if (sharedPreferences != null) {
            boolean value   = getBooleanStat(statName, false);
            logMessage("getCollectStat: " + statName + "=" + value);
            return value;
        } else {
            logMessage("\tSharedPreference is null.");
            return true;
        }
    }

    /**
     * Seeds the singleton with the caller's context when none is held yet. obtainInstance may
     * first build an instance with a null app context, and getInstance(context) then replaces it.
     * The following loadPreferences keeps that instance because its context is now non-null.
     */
    public static boolean getBooleanStat(final Context context,final String name, final boolean defaultValue) {
        if (obtainInstance().context == null) {
            getInstance(context);
        }

        final SharedPreferences sharedPreferences = loadPreferences();
        if (sharedPreferences != null) {
            boolean value = sharedPreferences.getBoolean(name, defaultValue);
            return value;
        } else {
            logMessage("\tContext is still null. Returning default.");
            return defaultValue;
        }
    }

    public static float getFloatStat(final String name, final float defaultValue) {
        final SharedPreferences sharedPreferences = loadPreferences();
        if (sharedPreferences != null) {
            float value = sharedPreferences.getFloat(name, defaultValue);
            return value;
        } else {
            logMessage("\tContext is still null. Returning default.");
            return defaultValue;
        }
    }

    /**
     * A stat of 0 or below counts as unset and gives an empty string instead of a formatted date.
     */
    public static String formatDateStatistic(final Context context, final String stat) {
        long value = getLStat(stat);
        String date = "";
        if (value > 0) {
            date = formatDate(context, value);
        }
        return date;
    }

    public static void setBooleanStat(final String name, final boolean value){
        logMessage("setBooleanStat: " + name + " value:" + value);
        SharedPreferences sp = loadPreferences();
        if (sp != null) {
            sp.edit().putBoolean(name, value).apply();
        } else {
            logMessage("\tContext is still null. Returning default.");
        }
    }

    /**
     * Joins the context's medium date format and time format with one space. Any exception leaves
     * the result as "?".
     */
    public static String formatDate(Context context, long time) {
        String result = "?";
        try {
            Date date = new Date(time);
            result = DateFormat.getMediumDateFormat(context).format(date)
                    + " " + DateFormat.getTimeFormat(context).format(date);
        } catch (Exception ce) {
            //Just in case formatting fails or the time is invalid show ?
            String message = "Error creating date string from " + time;
        }
        return result;
    }

    /**
     * "DEVICE", "APP", "NETWORK" and "PHISHING" are the counter suffixes these four methods pass
     * to getActivityCounter.
     */
    public static long getDeviceScanCount(int days) {
        logMessage("getDeviceScanCount("+days+")");
        return getActivityCounter("DEVICE", days);
    }

    public static long getMalwareScanCount(int days) {
        logMessage("getMalwareScanCount("+days+")");
        return getActivityCounter("APP", days);
    }

    public static long getNetworkScanCount(int days) {
        logMessage("getNetworkScanCount("+days+")");
        return getActivityCounter("NETWORK", days);
    }

    public static long getPhishingScanCount(int days) {
        logMessage("getPhishingScanCount("+days+")");
        return getActivityCounter("PHISHING", days);
    }

    /**
     * Sums Zips counters over a fixed seven days instead of the STAT_ACTIVITY_ keys, and has no
     * phishing term.
     */
    public static long getScanTotal() {
        logMessage("getScanTotal()");
        return Zips.getNetworkCounter(7) + Zips.getAppsCounter(7) + Zips.getDeviceCounter(7);
    }

    //activity, counter = "DEVICE", "APP", "NETWORK", "PHISHING"
    public static long getActivityCounter(String counter, int days) {
        long total = 0;
        // Whole days since the epoch, found by integer division of UTC milliseconds, so the day
        // changes at UTC midnight and not at local midnight.
        long today = System.currentTimeMillis() / (24 * 60 * 60 * 1000);
        // Covers today and the days - 1 days before it. With today = 100 and days = 3 it adds keys
        // 100, 99 and 98. A days value of 0 or below returns 0, and missing keys add 0.
        for (long i = 0; i < days; i++) {
            total += getLStat(STAT_ACTIVITY_ + (today - i) + counter);
        }
        return total;
    }

    /**
     * Formats counts below 1000 as they are, and larger counts with a unit letter from k up to E.
     * The digits are truncated, never rounded: 1999 gives "1.9k", 2000 gives "2k" and 25000 gives
     * "25k".
     */
    public static String formatLong(final long in) {
        String result = "";
        Long th = 1L, divisor;
        long out = 0, out2;
        int rem = 0;
        boolean decimal = false;
        // Long.MIN_VALUE has no positive counterpart, so it is formatted as -Long.MAX_VALUE:
        // 9223372036854775807 gives out = 92 and then "9.2E", so the result is "-9.2E".
        if (in == Long.MIN_VALUE) { //Prevent overflow on invert
            result = formatLong(-9223372036854775807L);
        } else if (in < 0) {
            result = "-" + formatLong(-in);
        } else if (in < 1000) {
            result = Long.toString(in);
        } else {
            String code = "";
            // Each unit is picked once the value reaches its own size, so a value of exactly one
            // million, billion and so on uses that unit.
            if (in >= 1000000000000000000L) { code = "E"; th = 1000000000000000000L; } else if (in >= 1000000000000000L) { code = "P"; th = 1000000000000000L; } else if (in >= 1000000000000L) { code = "T"; th = 1000000000000L; } else if (in >= 1000000000) { code = "G"; th = 1000000000L; } else if (in >= 1000000) { code = "M"; th = 1000000L; } else if (in >= 1000) { code = "k"; th = 1000L; }
            // A tenth of the unit, so out is the value in tenths: 1500 with th = 1000 gives
            // divisor 100, out 15 and out2 5.
            divisor = th/10L;
            out = in / divisor;
            out2 = out % 10L;
            // out2 is 0 to 9, so the two divisions differ exactly when out2 is non-zero. One
            // decimal is shown only when the whole part is below 10, so 15 tenths gives "1.5k" but
            // 250 tenths gives "25k".
            if (out < 100 && out2/10. != out2/10L) {
                decimal = true;
            }
            if (decimal) {
                rem = (int) out2;
                out = out / 10L;
                result = out + "." + rem + code;
            } else {
                // With no decimal, out/10 drops the tenths digit, so 20 tenths gives "2k".
                result = out/10L + code;
            }
        }
        return result;
    }

    /**
     * The context passed in may itself be null, and the instance that results then returns null
     * preferences until a later call with a non-null context replaces it.
     */
    public static ZipsStatistics getInstance(final Context context) {
        if (instance == null || instance.context == null) {
            instance  = new ZipsStatistics(context);
        }
        return instance;
    }

    public SharedPreferences getPreferences() {
        SharedPreferences sp = null;
        if (context != null) {
            // All stats share this single private file, so keys from every group above live in one
            // namespace.
            sp = context.getSharedPreferences("zcore_stats", Context.MODE_PRIVATE);
        }
        return sp;
    }

    /**
     * Always resolves the singleton through the internal app context, and never through a context
     * passed to another method.
     */
    private static SharedPreferences loadPreferences() {
        return obtainInstance().getPreferences();
    }

    private static ZipsStatistics obtainInstance() {
        return ZipsStatistics.getInstance(ZDetectionInternal.getAppContext());
    }

    /**
     * Remove a SharedPreference stat.
     * @param name of the stat to remove
     */
    public void removeStat(final String name) {
        // As an instance method, this removes the key through this object's context, which need
        // not be the singleton's.
        SharedPreferences sp = getPreferences();
        if (sp != null) {
            sp.edit().remove(name).apply();
        } else{
            logMessage("SharedPreference is null. Can't remove: " + name);
        }
    }

    /**
     * Registration applies to this object's preferences file, so a listener is told about changes
     * made through the static setters too, since they write to the same "zcore_stats" file.
     */
    public void addListener(SharedPreferences.OnSharedPreferenceChangeListener listener){
        SharedPreferences sp = getPreferences();
        if (sp != null) {
            sp.registerOnSharedPreferenceChangeListener(listener);
        } else {
            logMessage("Failed to add SharedPreference listener: " + listener);
        }
    }

    public void removeListener(SharedPreferences.OnSharedPreferenceChangeListener listener){
        SharedPreferences sp = getPreferences();
        if (sp != null) {
            sp.unregisterOnSharedPreferenceChangeListener(listener);
        } else{
            logMessage("Failed to remove SharedPreference listener: " + listener);
        }
    }

    /**
     * Adds value to the stored long, with a missing key counted as 0. A negative value decrements.
     * The read and the write are separate steps through getLStat and setStat.
     */
    public static void incStat(final String name, final long value) {
        logMessage("incStat: " + name+ " value:" + value );
        long cur = getLStat(name);
        cur += value;
        setStat(name, cur);
    }

    /**
     * Every message goes to ZLog.i with the class name as a prefix, so even routine get and set
     * calls are logged at info level.
     */
    private static void logMessage(String message) {
        ZLog.i("ZipsStatistics: " + message);
    }
}
