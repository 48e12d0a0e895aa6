// Stand-in for the Samsung Knox SDK class of this name (not on Maven Central). The device reports
// no Knox: the API level is 0 and every policy call fails with a SecurityException, as on a device
// without a Knox licence.
package com.samsung.android.knox.mtd;

import android.content.Context;

import java.util.List;

public class MobileThreatDefense {

    public MobileThreatDefense(Context context) {
        throw new SecurityException("Knox is not available on this device");
    }

    public List<Integer> getProcessId(String processName) {
        throw new SecurityException("Knox is not available on this device");
    }

    public boolean hasPackageRules() {
        throw new SecurityException("Knox is not available on this device");
    }

    public String procReader(String path) {
        throw new SecurityException("Knox is not available on this device");
    }

    public String processProcReader(String path, int pid) {
        throw new SecurityException("Knox is not available on this device");
    }

    public int setPackageRules(String signedRules) {
        throw new SecurityException("Knox is not available on this device");
    }
}
