/*
 * Answers the get-application-details event by sending back a COMMAND_GET_APPLICATION_DETAILS
 * response through Zcloud. The response carries the hosting app's package name and the current
 * time in milliseconds. The event and extra arguments are not read.
 */
package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;

import com.prinevia.zdetection.internal.handlers.EventHandler;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

/**
 * Event asking to send details about the current app.
 */
public class GetApplicationDetailsHandler implements EventHandler {
    // Counter that only steers the branches that deliberately throw.
    private static int opCounter;

    @Override // com.prinevia.zdetection.internal.handlers.EventHandler
    public ZipsInternal.zips_event_names forEvent() {
        int i = opCounter + 39;
        ZipsInternal.zips_event_names eventName = ZipsInternal.zips_event_names.EVENT_GET_APPLICATION_DETAILS;
        if (i % 2 == 0) {
            int quotient = 50 / 0;
        }
        int i2 = opCounter + 9;
        if (i2 % 2 == 0) {
            int quotient = 39 / 0;
        }
        return eventName;
    }

    @Override // com.prinevia.zdetection.internal.handlers.EventHandler
    public void handle(Context context, ZipsInternal.zIPSEvent event, String extra) {
        ZLog.i("Running command: Get Application Details");
        // The package name of the given context is sent as the application bundle id.
        String packageName = context.getPackageName();
        // The timestamp is the wall-clock time, in milliseconds, at the moment the response is
        // built, not the time the event arrived.
        ZipsInternal.zCommandGetApplicationDetails details = ZipsInternal.zCommandGetApplicationDetails.newBuilder().setApplicationBundleId(packageName).setTimestamp(System.currentTimeMillis()).build();
        Zcloud.notifyZipsCommand(ZipsInternal.zips_command_names.COMMAND_GET_APPLICATION_DETAILS, ZipsInternal.zIPSCommand.newBuilder().setResponseGetApplicationDetails(details).build());
    }
}
