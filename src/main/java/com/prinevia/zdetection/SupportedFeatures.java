package com.prinevia.zdetection;

import android.content.Context;
import android.content.SharedPreferences;

import com.prinevia.zdetection.internal.ZDetectionInternal;

/**
 * The features the console supports, as set by the threat response matrix; kept in shared
 * preferences.
 */
public final class SupportedFeatures {

    private static final String PREFERENCES_NAME = "supported_features";

    public enum FEATURE {
        VULNERABLE_OS,
        VULNERABLE_BLUEBORNE,
        COMBINED_WHITE_BLACKLIST,
        FILTER_SCAN,
        CONSOLIDATED_MITIGATIONS
    }

    private SupportedFeatures() {
    }

    private static SharedPreferences getPreferences() {
        return ZDetectionInternal.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isSupported(FEATURE feature) {
        return getPreferences().getBoolean(feature.name(), false);
    }

    public static SharedPreferences.Editor createEditor() {
        return getPreferences().edit();
    }

    public static void setSupported(SharedPreferences.Editor editor, FEATURE feature, boolean supported) {
        editor.putBoolean(feature.name(), supported);
    }

    public static void setAllFeatures(SharedPreferences.Editor editor, boolean supported) {
        for (FEATURE feature : FEATURE.values()) {
            setSupported(editor, feature, supported);
        }
    }

    public static void commit(SharedPreferences.Editor editor) {
        editor.commit();
    }
}
