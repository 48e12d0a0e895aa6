// Stand-in for the Samsung Knox SDK class of this name (not on Maven Central). The device reports
// no Knox: the API level is 0 and every policy call fails with a SecurityException, as on a device
// without a Knox licence.
package com.samsung.android.knox.application;

import com.samsung.android.knox.AppIdentity;

import java.util.List;

public class ApplicationPolicy {

    public int addPackageToBatteryOptimizationWhiteList(AppIdentity appIdentity) {
        throw new SecurityException("Knox is not available on this device");
    }

    public List<String> addPackagesToForceStopBlackList(List<String> packageNames) {
        throw new SecurityException("Knox is not available on this device");
    }

    public List<String> addPackagesToPreventStartBlackList(List<String> packageNames) {
        throw new SecurityException("Knox is not available on this device");
    }

    public boolean getApplicationStateEnabled(String packageName) {
        throw new SecurityException("Knox is not available on this device");
    }

    public boolean removePackagesFromPreventStartBlackList(List<String> packageNames) {
        throw new SecurityException("Knox is not available on this device");
    }

    public void setApplicationUninstallationDisabled(String packageName) {
        throw new SecurityException("Knox is not available on this device");
    }

    public boolean setDisableApplication(String packageName) {
        throw new SecurityException("Knox is not available on this device");
    }

    public boolean setEnableApplication(String packageName) {
        throw new SecurityException("Knox is not available on this device");
    }

    public boolean uninstallApplication(String packageName, boolean keepDataAndCache) {
        throw new SecurityException("Knox is not available on this device");
    }
}
