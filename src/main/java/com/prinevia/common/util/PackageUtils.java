package com.prinevia.common.util;

import android.text.TextUtils;

import com.prinevia.zdetection.utils.ApkUtil;

import java.io.File;

/**
 * Package facts recorded with a threat; they come from {@link ApkUtil}.
 */
public class PackageUtils {

    public static String getAppName(String packageName) {
        return ApkUtil.getApkLabel(packageName);
    }

    public static String getPackagePath(String packageName) {
        return ApkUtil.getApkPath(packageName);
    }

    public static boolean isPackageInstalled(String packageName) {
        return ApkUtil.isPackageInstalled(packageName);
    }

    /**
     * @return true for an absolute path of an apk file (not a placeholder such as "/unknown")
     */
    public static boolean isValidPath(String path) {
        return !TextUtils.isEmpty(path) && new File(path).isAbsolute() && path.endsWith(".apk");
    }
}
