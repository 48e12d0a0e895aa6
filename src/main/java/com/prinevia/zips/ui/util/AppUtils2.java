package com.prinevia.zips.ui.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * File and package helpers for the malware screens.
 */
public class AppUtils2 {

    public static boolean fileExists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /**
     * An absolute path without parent references.
     */
    public static boolean isValidPath(String path) {
        return path.startsWith("/") && !path.contains("/../") && !path.endsWith("/..");
    }

    public static boolean deleteFile(Context context, File file) {
        return file.delete();
    }

    /**
     * Every file below the directory whose name contains the package name.
     */
    public static List<File> findPackageFiles(File directory, String packageName) {
        List<File> found = new ArrayList<>();
        File[] files = directory.listFiles();
        if (files != null && !TextUtils.isEmpty(packageName)) {
            for (File file : files) {
                if (file.isDirectory()) {
                    found.addAll(findPackageFiles(file, packageName));
                } else if (file.getName().contains(packageName)) {
                    found.add(file);
                }
            }
        }
        return found;
    }

    /**
     * The installed app's label, or the package name when it is not installed.
     */
    public static String getAppName(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            return pm.getApplicationLabel(info).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }
}
