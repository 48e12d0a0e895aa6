// Stand-in for the Samsung Knox SDK class of this name (not on Maven Central). The device reports
// no Knox: the API level is 0 and every policy call fails with a SecurityException, as on a device
// without a Knox licence.
package com.samsung.android.knox.keystore;

import java.security.cert.Certificate;

public class CertificateInfo {
    private Certificate certificate;
    private boolean enabled;
    private boolean systemPreloaded;

    public Certificate getCertificate() {
        return certificate;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public boolean getSystemPreloaded() {
        return systemPreloaded;
    }
}
