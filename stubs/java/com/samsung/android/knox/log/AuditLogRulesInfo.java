// Stand-in for the Samsung Knox SDK class of this name (not on Maven Central). The device reports
// no Knox: the API level is 0 and every policy call fails with a SecurityException, as on a device
// without a Knox licence.
package com.samsung.android.knox.log;

public class AuditLogRulesInfo {
    private boolean kernelLogsEnabled;
    private int severityRule;

    public void setKernelLogsEnabled(boolean enabled) {
        kernelLogsEnabled = enabled;
    }

    public void setSeverityRule(int severity) {
        severityRule = severity;
    }
}
