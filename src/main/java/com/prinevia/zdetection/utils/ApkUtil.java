package com.prinevia.zdetection.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.text.TextUtils;

import com.prinevia.zdetection.internal.ZDetectionInternal;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Facts about installed packages and apk files, from the package manager.
 */
public final class ApkUtil {

    private ApkUtil() {
    }

    /**
     * @param includeSystemApps whether packages of system apps are listed too
     * @return the packages that have a launcher activity, each once
     */
    public static List<String> getAllLaunchablePackages(Context context, boolean includeSystemApps) {
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<String> packages = new ArrayList<>();
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(launcherIntent, 0)) {
            String packageName = info.activityInfo.packageName;
            if (!packages.contains(packageName) && (includeSystemApps || !isSystemApp(context, packageName))) {
                packages.add(packageName);
            }
        }
        return packages;
    }

    /**
     * @return the packages installed or updated after the time (milliseconds)
     */
    public static List<String> getAppsInstalledAfter(Context context, long time) {
        List<String> packages = new ArrayList<>();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            if (info.lastUpdateTime > time) {
                packages.add(info.packageName);
            }
        }
        return packages;
    }

    /**
     * @return the app's label, or the package name if it is not installed
     */
    public static String getApkLabel(String packageName) {
        PackageManager packageManager = ZDetectionInternal.getAppContext().getPackageManager();
        try {
            return packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }

    /**
     * @return the path of the package's apk, or "" if it is not installed
     */
    public static String getApkPath(String packageName) {
        try {
            return ZDetectionInternal.getAppContext().getPackageManager().getApplicationInfo(packageName, 0).sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * @return the organisation (else the common name) of the package's signing certificate, or ""
     */
    @SuppressWarnings("deprecation")
    public static String getDeveloperName(Context context, String packageName) {
        try {
            Signature[] signatures = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(signatures[0].toByteArray()));
            String subject = certificate.getSubjectX500Principal().getName();
            String organisation = getNameAttribute(subject, "O");
            return TextUtils.isEmpty(organisation) ? getNameAttribute(subject, "CN") : organisation;
        } catch (Exception e) {
            return "";
        }
    }

    private static String getNameAttribute(String distinguishedName, String attribute) {
        for (String part : distinguishedName.split("(?<!\\\\),")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equalsIgnoreCase(attribute)) {
                return pair[1].replace("\\", "");
            }
        }
        return "";
    }

    /**
     * @return the time (milliseconds) the package was installed or last updated, or 0
     */
    public static long getInstallUpdateDate(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * @return the package of the app that installed the package, or "" if unknown
     */
    @SuppressWarnings("deprecation")
    public static String getInstallerSource(Context context, String packageName) {
        try {
            String installer = context.getPackageManager().getInstallerPackageName(packageName);
            return installer == null ? "" : installer;
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /**
     * @return the version name of the package, or "" if it is not installed
     */
    public static String getPackageVersion(Context context, String packageName) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * @return true for a path under /data, where installed apps live
     */
    public static boolean isInDataDirectory(String path) {
        return path != null && path.startsWith(Environment.getDataDirectory().getAbsolutePath() + "/");
    }

    /**
     * @return true for a path in the public downloads folder
     */
    public static boolean isInDownloadDirectory(String path) {
        return path != null && path.startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/");
    }

    public static boolean isPackageInstalled(String packageName) {
        try {
            ZDetectionInternal.getAppContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isSystemApp(Context context, String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
