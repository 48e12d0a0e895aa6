package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.prinevia.zdetection.internal.handlers.EventHandler;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

/**
 * Replies with this app's package name, version and install/update times.
 */
public class GetApplicationInformationHandler implements EventHandler {

    @Override
    public ZipsInternal.zips_event_names forEvent() {
        return ZipsInternal.zips_event_names.EVENT_GET_APPLICATION_INFORMATION;
    }

    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent event, String miniTrace) throws Exception {
        ZLog.i("Running command: Get application information");
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        ZipsInternal.zCommandGetApplicationInformation reply = ZipsInternal.zCommandGetApplicationInformation.newBuilder()
                .setPackageName(info.packageName)
                .setVersionName(String.valueOf(info.versionName))
                .setVersionCode(info.getLongVersionCode())
                .setFirstInstallTime(info.firstInstallTime)
                .setLastUpdateTime(info.lastUpdateTime)
                .setTimestamp(System.currentTimeMillis()).build();
        Zcloud.notifyZipsCommand(ZipsInternal.zips_command_names.COMMAND_GET_APPLICATION_INFORMATION, ZipsInternal.zIPSCommand.newBuilder()
                .setResponseGetApplicationInformation(reply).build());
    }
}
