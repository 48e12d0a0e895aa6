// Stand-in for the Samsung Knox SDK class of this name (not on Maven Central). The device reports
// no Knox: the API level is 0 and every policy call fails with a SecurityException, as on a device
// without a Knox licence.
package com.samsung.android.knox;

import android.content.Context;

import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.wifi.WifiPolicy;
import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;

public class EnterpriseDeviceManager {

    public static EnterpriseDeviceManager getInstance(Context context) {
        return new EnterpriseDeviceManager();
    }

    public static int getAPILevel() {
        return 0;
    }

    public ApplicationPolicy getApplicationPolicy() {
        return new ApplicationPolicy();
    }

    public CertificateProvisioning getCertificateProvisioning() {
        return new CertificateProvisioning();
    }

    public Firewall getFirewall() {
        return new Firewall();
    }

    public PhoneRestrictionPolicy getPhoneRestrictionPolicy() {
        return new PhoneRestrictionPolicy();
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return new RestrictionPolicy();
    }

    public SecurityPolicy getSecurityPolicy() {
        return new SecurityPolicy();
    }

    public WifiPolicy getWifiPolicy() {
        return new WifiPolicy();
    }
}
