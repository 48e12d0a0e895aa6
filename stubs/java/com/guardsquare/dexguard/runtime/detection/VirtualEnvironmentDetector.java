// Stand-in for the DexGuard runtime detection class of this name (commercial, not served). Like the
// original, each check returns the given okValue unchanged when it detects nothing and another value
// when it does; the checks look at what the device reports (Build fields, files, flags, packages).
package com.guardsquare.dexguard.runtime.detection;

import android.content.Context;

import java.util.regex.Pattern;

public class VirtualEnvironmentDetector {

    /**
     * A virtual environment (app cloner) keeps the app's data inside its own data directory, so the
     * app's data directory under /data is not one of the platform's own forms.
     */
    public static int isRunningInVirtualEnvironment(Context context, int okValue) {
        String dataDir = context.getApplicationInfo().dataDir;
        boolean virtual = dataDir != null && dataDir.startsWith("/data/")
                && !dataDir.matches("/data/(data|user(_de)?/\\d+)/" + Pattern.quote(context.getPackageName()));
        return virtual ? ~okValue : okValue;
    }
}
