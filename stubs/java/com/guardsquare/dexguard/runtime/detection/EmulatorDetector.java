// Stand-in for the DexGuard runtime detection class of this name (commercial, not served). Like the
// original, each check returns the given okValue unchanged when it detects nothing and another value
// when it does; the checks look at what the device reports (Build fields, files, flags, packages).
package com.guardsquare.dexguard.runtime.detection;

import android.content.Context;
import android.os.Build;

public class EmulatorDetector {

    /** An emulator build: generic fingerprint, emulator hardware or an SDK model/product. */
    public static int isRunningInEmulator(Context context, int okValue) {
        boolean emulator = Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu")
                || Build.MODEL.contains("Android SDK built for") || Build.PRODUCT.startsWith("sdk");
        return emulator ? ~okValue : okValue;
    }
}
