package com.prinevia.zips.ui.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.prinevia.zips.ZipsApp;

/**
 * Switches the app's optional entry points (package installer, Site Insight browser) on and off
 * through the package manager's component state.
 */
public class InstallerPreferences {

    private static Context context;

    public static void initialize(Activity activity) {
        context = activity.getApplicationContext();
    }

    private static Context getContext() {
        return context != null ? context : ZipsApp.getInstance().getApplicationContext();
    }

    public static void setComponentEnabled(Class<?> component, boolean enabled) {
        getContext().getPackageManager().setComponentEnabledSetting(new ComponentName(getContext(), component),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Without an explicit setting the manifest's enabled value counts.
     */
    public static boolean isActivityEnabled(Class<?> component) {
        PackageManager pm = getContext().getPackageManager();
        ComponentName name = new ComponentName(getContext(), component);
        int state = pm.getComponentEnabledSetting(name);
        if (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
            try {
                ActivityInfo info = pm.getActivityInfo(name, PackageManager.MATCH_DISABLED_COMPONENTS);
                return info.enabled;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
        return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    public static boolean get(Class<?> component) {
        return isActivityEnabled(component);
    }

    public static void toggle(Class<?> component) {
        setComponentEnabled(component, !isActivityEnabled(component));
    }

    public static void setOrientation(Activity activity, int orientation) {
        activity.setRequestedOrientation(orientation);
    }

    /**
     * The intent with its extras, for logging.
     */
    public static String describe(Intent intent) {
        if (intent == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(intent.toString());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                sb.append(' ').append(key).append('=').append(extras.get(key));
            }
        }
        return sb.toString();
    }
}
