package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;
import android.os.Build;

import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.internal.handlers.EventHandler;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

/**
 * Replies with the OS release, API level and security patch, and the engine's SDK version.
 */
public class GetVersionData implements EventHandler {

    @Override
    public ZipsInternal.zips_event_names forEvent() {
        return ZipsInternal.zips_event_names.EVENT_GET_VERSION_DATA;
    }

    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent event, String miniTrace) {
        ZLog.i("Running command: Get version data");
        ZipsInternal.zCommandGetVersionData reply = ZipsInternal.zCommandGetVersionData.newBuilder()
                .setOsVersion(Build.VERSION.RELEASE)
                .setApiLevel(Build.VERSION.SDK_INT)
                .setSecurityPatch(Build.VERSION.SECURITY_PATCH)
                .setSdkVersion(ZDetection.getSdkVersion())
                .setTimestamp(System.currentTimeMillis()).build();
        Zcloud.notifyZipsCommand(ZipsInternal.zips_command_names.COMMAND_GET_VERSION_DATA, ZipsInternal.zIPSCommand.newBuilder()
                .setResponseGetVersionData(reply).build());
    }
}
