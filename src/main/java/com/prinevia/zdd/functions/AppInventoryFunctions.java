package com.prinevia.zdd.functions;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.prinevia.zdd.ZDD;
import com.prinevia.zdeviceevents.JSON;
import com.prinevia.zlog.ZLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The installed apps, for the rules that look for malicious or unwanted ones.
 */
public class AppInventoryFunctions extends JsonCommand {
    public AppInventoryFunctions(Context context) {
        super(context);
    }

    @Override
    public void register(ZDD zdd) {
        ZDD.registerFunction(50, new ForwardingFunctionV(this));
        ZDD.registerFunction(51, new VDelegate(this));
    }

    // The package names of all installed apps.
    Object listApps(JSONArray args) {
        JSONArray names = new JSONArray();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            names.put(info.packageName);
        }
        return names;
    }

    // Version, installer and APK path of each package named in the arguments, by package name.
    // Packages that are not installed are left out.
    Object getPackagesData(JSONArray args) throws JSONException {
        PackageManager pm = context.getPackageManager();
        JSONObject data = new JSONObject();
        for (int i = 0; i < args.length(); i++) {
            String name = optString(args, i);
            try {
                PackageInfo info = pm.getPackageInfo(name, 0);
                data.put(name, JSON.put("versionName", info.versionName).and("versionCode", info.getLongVersionCode())
                        .and("installer", pm.getInstallerPackageName(name)).and("apkPath", info.applicationInfo.sourceDir).asObj());
            } catch (PackageManager.NameNotFoundException e) {
                ZLog.i(logTag, "not installed: " + name);
            }
        }
        return data;
    }
}
