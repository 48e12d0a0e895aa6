/*
 * Static helpers that find the running host screen and fall back when none is active.
 * getHostActivity and getHostOrDefault both read ZipsActivity.activeInstance. When it is null,
 * getAppContext falls back to ZDetectionInternal's context and getHostOrDefault to a NoOpZipsHost,
 * whose queries report no fragments and a stack size of zero.
 */
package com.prinevia.zips.base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;

import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zips.ZipsActivity;

public class ActivityUtils {

    public static Intent getLaunchIntent(Context context) {
        if (context == null) {
            return null;
        }

        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return null;
        }

        String packageName = context.getPackageName();
        // The package manager returns null here when the package has no launchable activity, so
        // callers must handle a null intent.
        return pm.getLaunchIntentForPackage(packageName);
    }

    public static AppCompatActivity getHostActivity() {
        if (ZipsActivity.activeInstance != null) {
            return (AppCompatActivity)ZipsActivity.activeInstance;
        }

        return null;
    }

    public static Context getAppContext() {
        if (ActivityUtils.getHostActivity() != null) {
            return ActivityUtils.getHostActivity();
        }

        return ZDetectionInternal.getAppContext();
    }

    public static ZipsHost getHostOrDefault() {
        return ZipsActivity.activeInstance != null ? ZipsActivity.activeInstance : new ZipsHost.NoOpZipsHost();
    }
}
