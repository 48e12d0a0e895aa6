/*
 * Handles a cloud command carrying a BLUEBORNE_VULNERABLE flag and keeps the last received flag in
 * private shared preferences. handle compares the incoming flag with the stored one and acts only
 * when they differ. A change to true sends a threat-detected event, and a change to false marks
 * every active threat of that type as mitigated. The new flag is stored on every call, so the next
 * command is compared against it.
 */
package com.prinevia.zdetection.internal.zipscmd;

import android.content.Context;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.handlers.CommandHandler;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

public class BlueborneVulnerableCommand implements CommandHandler {

    /**
     * The write uses apply(), so it finishes asynchronously; loadVulnerable reads back the same
     * file name and key.
     */
    private void saveVulnerable(Context context, boolean vulnerable) {
        context.getSharedPreferences("vulnerable_bb", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("vulnerable_bb", vulnerable)
                .apply();
    }

    private static void logMessage(String msg, Object... params) {
        ZLog.i("VulnerableBlueBorneCommand: " + msg, params);
    }

    /**
     * Returns false when nothing is stored yet, so a first command reporting true counts as a
     * change and raises the threat, while a first false does nothing.
     */
    private boolean loadVulnerable(Context context) {
        boolean vulnerable = context.getSharedPreferences("vulnerable_bb", Context.MODE_PRIVATE)
                .getBoolean("vulnerable_bb", false);
        return vulnerable;
    }

    @Override
    public ZipsZcloud.zips_command_names forCommand() {
        ZipsZcloud.zips_command_names result = ZipsZcloud.zips_command_names.COMMAND_BLUEBORNE_VULNERABLE;
        return result;
    }

    @Override
    public void handle(Context context, ZipsZcloud.zIPSCommand rawCommand, String commandId) throws Exception {
        boolean applyChanges;
        logMessage("handle():");
        boolean isVulnerable = rawCommand.getBlueborneVulnerable().getVulnerable();
        logMessage("\tisVulnerable=" + isVulnerable);
        // Example: stored false and incoming true sends the event; stored true and incoming true
        // sends nothing and only rewrites the same value.
        if ((loadVulnerable(context) != isVulnerable)) {
            applyChanges = true;
        } else {
            applyChanges = false;
        }
        if (applyChanges) {
            if (isVulnerable) {
                // The threat type goes into the event as the enum's ordinal integer, not as the
                // enum value.
                ZipsZcloud.zEventThreatDetected.Builder builder = ZipsZcloud.zEventThreatDetected.newBuilder()
                        .setType(ZipsZcloud.threat_type.BLUEBORNE_VULNERABLE.ordinal());
                ZipsZcloud.zIPSEvent event = ZipsZcloud.zIPSEvent.newBuilder()
                        .setThreatDetected(builder.build()).build();
                Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, event);
            } else {
                logMessage("\tChecking for BB threat in logs..");
                for (Threat threat : ThreatUtil.getActiveThreats(ThreatType.BLUEBORNE_VULNERABLE)) {
                    logMessage("\tDeleting the BlueBorne Threat from logs..");
                    threat.setMitigated(context);
                }
            }
        }
        // Saved only after the comparison, because the comparison needs the previous value.
        saveVulnerable(context, isVulnerable);
    }
}
