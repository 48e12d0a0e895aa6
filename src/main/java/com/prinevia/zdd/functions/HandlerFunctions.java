package com.prinevia.zdd.functions;

import android.content.Context;
import android.content.pm.PackageManager;

import com.prinevia.zdd.ZDD;

import org.json.JSONArray;

/**
 * Facts about the host app.
 */
public class HandlerFunctions extends JsonCommand {
    public HandlerFunctions(Context context) {
        super(context);
    }

    @Override
    public void register(ZDD zdd) {
        ZDD.registerFunction(60, new HDelegate(this));
    }

    // The version name of the host app.
    Object getDemoVersion(JSONArray args) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }
}
