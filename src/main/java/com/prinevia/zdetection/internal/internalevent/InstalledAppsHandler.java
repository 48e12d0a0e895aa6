/*
 * Answers the list-installed-apps event by reading every package that PackageManager reports and
 * turning each one into an InstalledApp record holding its name, version and label. Those records
 * are wrapped with a timestamp in a zCommandListInstalledApps message. handle gets that message
 * from the static buildInstalledAppList and passes it to Zcloud.notifyZipsCommand under
 * COMMAND_LIST_INSTALLED_APPS.
 */
package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.prinevia.zdetection.internal.handlers.EventHandler;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

import java.util.List;

public class InstalledAppsHandler implements EventHandler {
    @Override
    public ZipsInternal.zips_event_names forEvent() {
        return ZipsInternal.zips_event_names.EVENT_LIST_INSTALLED_APPS;
    }

    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent event, String session_token) {
        ZLog.i("Running command: List installed apps");

        ZipsInternal.zCommandListInstalledApps commandListInstalledApps = buildInstalledAppList(context);

        Zcloud.notifyZipsCommand(ZipsInternal.zips_command_names.COMMAND_LIST_INSTALLED_APPS, ZipsInternal.zIPSCommand.newBuilder()
                .setResponseListInstalledApps(commandListInstalledApps)
                .build());

    }

    /**
     * Adds one entry per package, in the order that getInstalledPackages returns them. A null name
     * or version, or an empty label, becomes the string UNKNOWN, so every entry has all three
     * fields set.
     */
    public static ZipsInternal.zCommandListInstalledApps buildInstalledAppList(final Context context) {
        PackageManager packageManager = context.getPackageManager();

        ZipsInternal.InstalledAppList.Builder applistBuilder = ZipsInternal.InstalledAppList.newBuilder();

        // Flags 0 requests no extra package details, since only packageName, versionName and
        // applicationInfo are read below.
        List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);
        for (PackageInfo packageInfo : packageInfoList) {
            String packageName = packageInfo.packageName != null ? packageInfo.packageName : "UNKNOWN";
            String packageVersion = packageInfo.versionName != null ? packageInfo.versionName : "UNKNOWN";

            CharSequence packageTitle;
            // Any Throwable from the label lookup is caught and replaced by UNKNOWN, so one
            // failing package does not stop the list from being built.
            try {
                packageTitle = packageManager.getApplicationLabel(packageInfo.applicationInfo);
                if (TextUtils.isEmpty(packageTitle)) {
                    packageTitle = "UNKNOWN";
                }
            } catch (Throwable ex) {
                packageTitle = "UNKNOWN";
            }

            applistBuilder.addApps(ZipsInternal.InstalledAppList.InstalledApp.newBuilder()
                    .setPackageName(packageName)
                    .setVersion(packageVersion)
                    .setPackageTitle(packageTitle.toString())
                    .build());
        }

        ZipsInternal.zCommandListInstalledApps.Builder commandListInstalledApps = ZipsInternal.zCommandListInstalledApps.newBuilder();
        // The timestamp is taken after the loop ends, so it marks when the list was complete.
        commandListInstalledApps.setTimestamp(System.currentTimeMillis())
                .setApplist(applistBuilder.build());
        return commandListInstalledApps.build();
    }

}
