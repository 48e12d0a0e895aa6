package com.prinevia.zdd.functions;

import android.content.Context;
import android.provider.Settings;

import com.prinevia.zdd.ZDD;

import org.json.JSONArray;

/**
 * Google Play Protect ("Verify apps") state.
 */
public class SafetyNetFunctions extends JsonCommand {
    public SafetyNetFunctions(Context context) {
        super(context);
    }

    @Override
    public void register(ZDD zdd) {
        ZDD.registerFunction(70, new SDelegate(this));
    }

    // True while app verification is on; the setting is on when it was never changed.
    Object handleVerifyApps(JSONArray args) {
        return Settings.Global.getInt(context.getContentResolver(), "package_verifier_enable", 1) == 1;
    }
}
