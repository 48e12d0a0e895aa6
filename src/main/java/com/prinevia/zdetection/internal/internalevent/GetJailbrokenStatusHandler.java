package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;

import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.internal.handlers.EventHandler;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

/**
 * Replies whether the device is rooted, as the rooted rule decides it.
 */
public class GetJailbrokenStatusHandler implements EventHandler {

    @Override
    public ZipsInternal.zips_event_names forEvent() {
        return ZipsInternal.zips_event_names.EVENT_GET_JAILBROKEN_STATUS;
    }

    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent event, String miniTrace) {
        boolean jailbroken = ZDetection.isRootedOrJailbroken(context);
        ZLog.i("Running command: Get jailbroken status=" + jailbroken);
        ZipsInternal.zCommandGetJailbrokenStatus status = ZipsInternal.zCommandGetJailbrokenStatus.newBuilder()
                .setJailbroken(jailbroken)
                .setTimestamp(System.currentTimeMillis()).build();
        Zcloud.notifyZipsCommand(ZipsInternal.zips_command_names.COMMAND_GET_JAILBROKEN_STATUS, ZipsInternal.zIPSCommand.newBuilder()
                .setResponseGetJailbrokenStatus(status).build());
    }
}
