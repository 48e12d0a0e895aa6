// Stand-in for the DexGuard runtime detection class of this name (commercial, not served). Like the
// original, each check returns the given okValue unchanged when it detects nothing and another value
// when it does; the checks look at what the device reports (Build fields, files, flags, packages).
package com.guardsquare.dexguard.runtime.detection;

import android.content.Context;
import android.os.Build;

import java.io.File;

public class RootDetector {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sd/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/su/bin/su"};

    /** Rooted when the build is signed with test keys or an su binary is present. */
    public static int isDeviceRooted(Context context, int okValue, int flags) {
        boolean rooted = Build.TAGS != null && Build.TAGS.contains("test-keys");
        for (String path : SU_PATHS) {
            rooted |= new File(path).exists();
        }
        return rooted ? ~okValue : okValue;
    }
}
