package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;

import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.handlers.EventHandler;
import com.prinevia.zdetection.service.ZVpnService;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

/**
 * Replies with the app's running state: in the foreground or not, and whether the local VPN runs.
 */
public class RunningStateUpdateHandler implements EventHandler {

    @Override
    public ZipsInternal.zips_event_names forEvent() {
        return ZipsInternal.zips_event_names.EVENT_RUNNING_STATE_UPDATE;
    }

    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent event, String miniTrace) {
        boolean foreground = ZDetectionInternal.isApplicationInForeground();
        ZLog.i("Running command: Running state update, foreground=" + foreground);
        ZipsInternal.zCommandRunningStateUpdate reply = ZipsInternal.zCommandRunningStateUpdate.newBuilder()
                .setInForeground(foreground)
                .setVpnRunning(ZVpnService.isRunning())
                .setTimestamp(System.currentTimeMillis()).build();
        Zcloud.notifyZipsCommand(ZipsInternal.zips_command_names.COMMAND_RUNNING_STATE_UPDATE, ZipsInternal.zIPSCommand.newBuilder()
                .setResponseRunningStateUpdate(reply).build());
    }
}
