// Stand-in for the DexGuard runtime detection class of this name (commercial, not served). Like the
// original, each check returns the given okValue unchanged when it detects nothing and another value
// when it does; the checks look at what the device reports (Build fields, files, flags, packages).
package com.guardsquare.dexguard.runtime.detection;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Debug;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class DebugDetector {

    public static int isDebuggerConnected(int okValue) {
        return Debug.isDebuggerConnected() || Debug.waitingForDebugger() ? ~okValue : okValue;
    }

    /** Signed with the SDK's debug key, whose certificate subject is "CN=Android Debug". */
    public static int isSignedWithDebugKey(Context context, int okValue) {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (Signature signature : signatures == null ? new Signature[0] : signatures) {
                X509Certificate cert = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
                if (cert.getSubjectX500Principal().getName().contains("CN=Android Debug")) {
                    return ~okValue;
                }
            }
        } catch (Exception e) {
            // unreadable signatures count as not debug-signed
        }
        return okValue;
    }
}
