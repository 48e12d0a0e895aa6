// Stand-in for the DexGuard runtime detection class of this name (commercial, not served). Like the
// original, each check returns the given okValue unchanged when it detects nothing and another value
// when it does; the checks look at what the device reports (Build fields, files, flags, packages).
package com.guardsquare.dexguard.runtime.detection;

import android.content.Context;
import android.content.pm.PackageManager;

public class HookDetector {
    private static final String[] HOOK_CLASSES = {"de.robv.android.xposed.XposedBridge", "com.saurik.substrate.MS"};
    private static final String[] HOOK_PACKAGES = {"de.robv.android.xposed.installer", "com.saurik.substrate"};

    /** Hooked when a hooking framework is loadable in the process or installed on the device. */
    public static int isApplicationHooked(Context context, int okValue) {
        for (String name : HOOK_CLASSES) {
            try {
                Class.forName(name, false, ClassLoader.getSystemClassLoader());
                return ~okValue;
            } catch (ClassNotFoundException e) {
                // not present
            }
        }
        for (String name : HOOK_PACKAGES) {
            try {
                context.getPackageManager().getPackageInfo(name, 0);
                return ~okValue;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return okValue;
    }
}
