/*
 * Handles the send-mitigate-threat event by marking every currently active threat of the event's
 * threat type as mitigated.
 */
package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.handlers.EventHandler;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

public class SendMitigateThreatHandler implements EventHandler {

    private static void logHandle(String message) {
        ZLog.i("SendMitigateThreatCommand: " + message);
    }

    @Override
    public ZipsInternal.zips_event_names forEvent() {
        return ZipsInternal.zips_event_names.EVENT_SEND_MITIGATE_THREAT;
    }

    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent event, String msisdn) throws Exception {

        logHandle("handle:" + msisdn);

        // The event's threat type is narrowed to int and mapped through ThreatType.getThreatType.
        // If there are no active threats of that type, the loop does nothing.
        Iterable<Threat> threats = ThreatUtil.getActiveThreats(ThreatType.getThreatType((int) event.getActionSendMitigateThreat().getThreatType()));

        for(Threat threat : threats)
        {
            logHandle("\tMitigating: " + threat.getThreatType() + "=" + threat.getThreatUUID());
            threat.setMitigated(context);
        }
    }
}
