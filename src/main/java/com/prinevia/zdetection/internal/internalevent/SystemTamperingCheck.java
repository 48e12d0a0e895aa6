package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;

import com.prinevia.zdetection.internal.handlers.EventHandler;
import com.prinevia.zdetection.internal.internalevent.checks.AppTamperingCheck;
import com.prinevia.zdetection.internal.internalevent.checks.DebugCheck;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

/**
 * Runs the checks on the app itself: tampering (hooks, debug key, certificate) and an attached
 * debugger.
 */
public class SystemTamperingCheck implements EventHandler {

    @Override
    public ZipsInternal.zips_event_names forEvent() {
        return ZipsInternal.zips_event_names.EVENT_CHECK_SYSTEM_TAMPERING;
    }

    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent event, String miniTrace) {
        ZLog.i("Running command: System tampering check");
        new AppTamperingCheck().check(context, event);
        new DebugCheck().check(context, event);
    }
}
