// Stand-in for the Samsung Knox SDK class of this name (not on Maven Central). The device reports
// no Knox: the API level is 0 and every policy call fails with a SecurityException, as on a device
// without a Knox licence.
package com.samsung.android.knox;

public class AppIdentity {
    private final String packageName;
    private final String signature;

    public AppIdentity(String packageName, String signature) {
        this.packageName = packageName;
        this.signature = signature;
    }
}
