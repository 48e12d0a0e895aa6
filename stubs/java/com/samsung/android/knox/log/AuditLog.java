// Stand-in for the Samsung Knox SDK class of this name (not on Maven Central). The device reports
// no Knox: the API level is 0 and every policy call fails with a SecurityException, as on a device
// without a Knox licence.
package com.samsung.android.knox.log;

import android.os.ParcelFileDescriptor;

public class AuditLog {

    public boolean dumpLogFile(long begin, long end, String filter, ParcelFileDescriptor outFd) {
        throw new SecurityException("Knox is not available on this device");
    }

    public boolean enableAuditLog() {
        throw new SecurityException("Knox is not available on this device");
    }

    public boolean isAuditLogEnabled() {
        throw new SecurityException("Knox is not available on this device");
    }

    public boolean setAuditLogRules(AuditLogRulesInfo rules) {
        throw new SecurityException("Knox is not available on this device");
    }
}
