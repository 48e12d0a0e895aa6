// Stand-in for the Samsung Knox SDK class of this name (not on Maven Central). The device reports
// no Knox: the API level is 0 and every policy call fails with a SecurityException, as on a device
// without a Knox licence.
package com.samsung.android.knox.net.firewall;

public class Firewall {

    public enum AddressType { IPV4, IPV6 }

    public void addRules(FirewallRule[] rules) {
        throw new SecurityException("Knox is not available on this device");
    }

    public void enableFirewall(boolean enable) {
        throw new SecurityException("Knox is not available on this device");
    }

    public void removeRules(FirewallRule[] rules) {
        throw new SecurityException("Knox is not available on this device");
    }
}
