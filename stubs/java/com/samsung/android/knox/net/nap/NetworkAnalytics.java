// Stand-in for the Samsung Knox SDK class of this name (not on Maven Central). The device reports
// no Knox: the API level is 0 and every policy call fails with a SecurityException, as on a device
// without a Knox licence.
package com.samsung.android.knox.net.nap;

import android.os.Bundle;

public class NetworkAnalytics {

    public int registerNetworkMonitorProfile(String profileName) {
        throw new SecurityException("Knox is not available on this device");
    }

    public int start(String profileName, Bundle config) {
        throw new SecurityException("Knox is not available on this device");
    }

    public int stop(String profileName) {
        throw new SecurityException("Knox is not available on this device");
    }

    public int unregisterNetworkMonitorProfile(String profileName) {
        throw new SecurityException("Knox is not available on this device");
    }
}
