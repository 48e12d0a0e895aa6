// Stand-in for the DexGuard runtime detection class of this name (commercial, not served). Like the
// original, each check returns the given okValue unchanged when it detects nothing and another value
// when it does; the checks look at what the device reports (Build fields, files, flags, packages).
package com.guardsquare.dexguard.runtime.detection;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;

public class CertificateChecker {

    /** The installed app's signatures must match those of the APK file it runs from. */
    public static int checkCertificate(Context context, int okValue) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            PackageInfo archive = pm.getPackageArchiveInfo(context.getPackageCodePath(), PackageManager.GET_SIGNATURES);
            if (archive != null && !Arrays.equals(installed.signatures, archive.signatures)) {
                return ~okValue;
            }
        } catch (Exception e) {
            // nothing to compare against
        }
        return okValue;
    }
}
