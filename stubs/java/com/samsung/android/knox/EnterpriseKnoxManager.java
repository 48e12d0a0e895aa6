// Stand-in for the Samsung Knox SDK class of this name (not on Maven Central). The device reports
// no Knox: the API level is 0 and every policy call fails with a SecurityException, as on a device
// without a Knox licence.
package com.samsung.android.knox;

import android.content.Context;

import com.samsung.android.knox.log.AuditLog;
import com.samsung.android.knox.net.nap.NetworkAnalytics;

public class EnterpriseKnoxManager {

    public static EnterpriseKnoxManager getInstance(Context context) {
        return new EnterpriseKnoxManager();
    }

    public AuditLog getAuditLogPolicy() {
        return new AuditLog();
    }

    public NetworkAnalytics getNetworkAnalytics() {
        return new NetworkAnalytics();
    }
}
