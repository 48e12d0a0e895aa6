package com.prinevia.zdetection;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.prinevia.zdetection.internal.ZDetectionInternal;

import java.util.HashSet;
import java.util.Set;

/**
 * The packages, and their uids, that are signed like this app; only they may use the engine.
 */
public enum SignatureHelper {
    INSTANCE;

    private Set<String> whitelistedPackages;
    private Set<Integer> whitelistedUids;

    /**
     * Rebuilds the whitelist from the installed packages.
     */
    public synchronized void refresh2(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Set<String> packages = new HashSet<>();
        Set<Integer> uids = new HashSet<>();
        for (PackageInfo info : packageManager.getInstalledPackages(0)) {
            if (packageManager.checkSignatures(context.getPackageName(), info.packageName) == PackageManager.SIGNATURE_MATCH) {
                packages.add(info.packageName);
                if (info.applicationInfo != null) {
                    uids.add(info.applicationInfo.uid);
                }
            }
        }
        whitelistedPackages = packages;
        whitelistedUids = uids;
    }

    private void ensureLoaded() {
        if (whitelistedPackages == null) {
            refresh2(ZDetectionInternal.getAppContext());
        }
    }

    public synchronized boolean isUidWhitelisted(int uid) {
        ensureLoaded();
        return whitelistedUids.contains(uid);
    }

    /**
     * @param process a package name or a process name ("package:process")
     */
    public synchronized boolean isPackageWhitelisted(String process) {
        ensureLoaded();
        int separator = process.indexOf(':');
        return whitelistedPackages.contains(separator < 0 ? process : process.substring(0, separator));
    }
}
