/*
 * Reads and writes a device ID and an "mdmId" string kept in the private "zcloud"
 * SharedPreferences file, and blanks the stored AUTH_TOKEN there. The getters return the stored
 * value, or "" when the key is absent or reading throws. The setters compare with the stored value
 * first and write, with apply(), only when it differs, returning whether a write was queued.
 */
package com.prinevia.zdetection.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.prinevia.zlog.ZLog;

public class DeviceIdHelper {
    // Control-flow state; on some parities a division by zero throws ArithmeticException.
    private static int flowCounter = 0;
    private static int flowIndex = 1;

    /**
     * Prefixes the message with the class name before handing it to ZLog.i.
     */
    private static void log(String message) {
        ZLog.i("DeviceIdHelper: " + message);
        int i = flowCounter;
        int i2 = (i ^ 43) + ((i & 43) << 1);
        flowIndex = i2 % 128;
        if (i2 % 2 == 0) {
            int i3 = 65 / 0;
        }
    }

    /**
     * The class has no instance fields, so every instance reads and writes the same preferences.
     */
    public static DeviceIdHelper create() {
        DeviceIdHelper deviceIdHelper = new DeviceIdHelper();
        int i = flowIndex + 1;
        flowCounter = i % 128;
        if (i % 2 == 0) {
            return deviceIdHelper;
        }
        int i2 = 72 / 0;
        return deviceIdHelper;
    }

    /**
     * A missing key yields the "" default; if opening or reading the preferences throws, the
     * exception is logged and "" is returned instead of propagating.
     */
    public String getDeviceId2(Context context) {
        String str = "";
        int i = flowIndex + 61;
        flowCounter = i % 128;
        log("getDeviceId()");
        try {
            str = context.getSharedPreferences("zcloud", Context.MODE_PRIVATE).getString("deviceID", "");
        } catch (Exception e) {
            log("\tException: " + e);
            return str;
        }
        int i3 = flowCounter;
        flowIndex = ((i3 ^ 89) + ((i3 & 89) << 1)) % 128;
        return str;
    }

    public boolean setDeviceId(Context context, String str) {
        log("saveUniqueDeviceID(): " + str);
        SharedPreferences sharedPreferences = context.getSharedPreferences("zcloud", Context.MODE_PRIVATE);
        // TextUtils.equals treats two nulls as equal, and a missing key reads as "", so passing ""
        // before anything was stored returns false without writing.
        if (TextUtils.equals(sharedPreferences.getString("deviceID", ""), str)) {
            log("\tValue equal..");
            int i3 = flowIndex + 37;
            flowCounter = i3 % 128;
            return false;
        }
        int i4 = flowCounter;
        flowIndex = ((i4 & 17) + (i4 | 17)) % 128;
        // apply() updates memory at once and writes to disk in the background, so true means the
        // write was queued, not that it reached storage.
        sharedPreferences.edit().putString("deviceID", str).apply();
        log("\tValue changed..");
        int i5 = flowCounter + 55;
        flowIndex = i5 % 128;
        return true;
    }

    /**
     * Same read as getDeviceId2 but for "mdmId"; it logs only when reading fails.
     */
    public String getMdmId(Context context) {
        String str = "";
        int i = flowIndex + 11;
        flowCounter = i % 128;
        try {
            str = context.getSharedPreferences("zcloud", Context.MODE_PRIVATE).getString("mdmId", "");
        } catch (Exception e) {
            log("\tException: " + e);
            int i2 = flowIndex + 111;
            flowCounter = i2 % 128;
            return str;
        }
        int i3 = flowIndex;
        flowCounter = ((i3 ^ 23) + ((i3 & 23) << 1)) % 128;
        int i4 = flowIndex + 111;
        flowCounter = i4 % 128;
        return str;
    }

    public boolean setManagedDeviceId(Context context, String str) {
        log("saveUniqueMdmID(): " + str);
        SharedPreferences sharedPreferences = context.getSharedPreferences("zcloud", Context.MODE_PRIVATE);
        if (TextUtils.equals(sharedPreferences.getString("mdmId", ""), str)) {
            log("\tValue equal..");
            int i5 = flowIndex + 15;
            flowCounter = i5 % 128;
            return false;
        }
        int i = flowCounter + 25;
        flowIndex = i % 128;
        sharedPreferences.edit().putString("mdmId", str).apply();
        log("\tValue changed..");
        int i2 = flowCounter;
        flowIndex = ((i2 ^ 111) + ((i2 & 111) << 1)) % 128;
        return true;
    }

    /**
     * Stores "" rather than removing the key, so later reads of AUTH_TOKEN get "" instead of their
     * own default.
     */
    public void clearAuthToken(Context context) {
        int i = flowCounter + 49;
        flowIndex = i % 128;
        log("resetAuthToken");
        context.getSharedPreferences("zcloud", Context.MODE_PRIVATE).edit().putString("AUTH_TOKEN", "").apply();
    }
}
