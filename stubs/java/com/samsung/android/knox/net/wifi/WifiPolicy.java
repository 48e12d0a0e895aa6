// Stand-in for the Samsung Knox SDK class of this name (not on Maven Central). The device reports
// no Knox: the API level is 0 and every policy call fails with a SecurityException, as on a device
// without a Knox licence.
package com.samsung.android.knox.net.wifi;

public class WifiPolicy {
    public static final int SECURITY_LEVEL_OPEN = 0;
    public static final int SECURITY_LEVEL_WPA = 2;

    public boolean addBlockedNetwork(String ssid) {
        throw new SecurityException("Knox is not available on this device");
    }

    public boolean removeBlockedNetwork(String ssid) {
        throw new SecurityException("Knox is not available on this device");
    }

    public boolean setMinimumRequiredSecurityLevel(int level) {
        throw new SecurityException("Knox is not available on this device");
    }
}
