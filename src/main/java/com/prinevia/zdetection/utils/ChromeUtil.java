/*
 * Reports whether the device looks like Chrome OS by querying a package manager system feature,
 * choosing the feature by API level; a null context returns false.
 */
package com.prinevia.zdetection.utils;

import android.content.Context;
import android.os.Build;

public class ChromeUtil {

    public static boolean isChromeOs(Context context) {
        boolean chromeOS = false;
        if (context != null && Build.VERSION.SDK_INT >= 27) {
            chromeOS = context.getPackageManager().hasSystemFeature("android.hardware.type.pc");
        } else if (context != null) {
            chromeOS = context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
        }
        return chromeOS;
    }
}
