/*
 * Handles the cloud command signalling that the access-point whitelist was updated, and removes
 * network threats that the whitelist now covers. handle() records the update time as a statistic,
 * then walks every stored network threat. It builds a lookup key from each threat's BSSID, SSID
 * and threat-type value and asks Zips whether that network is whitelisted. Each matching threat is
 * marked mitigated and then deleted.
 */
package com.prinevia.zdetection.internal.zipscmd;

import android.content.Context;

import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.handlers.CommandHandler;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.Zips;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.util.Iterator;

public class WhitelistAccessPointsCommand implements CommandHandler {
    // Counters stepped on every call; some parities deliberately throw.
    private static int sequenceIndex = 1;
    private static int sequenceValue;

    /**
     * Prefixes the class tag to every log line from this handler.
     */
    private static void logMessage(String message) {
        ZLog.i("SetWhitelistAccessPoints: " + message);
        int next = sequenceValue + 31;
        sequenceIndex = next % 128;
        if (next % 2 == 0) {
            ((WhitelistAccessPointsCommand) null).superHashCode();
        }
    }

    /**
     * Names the cloud command type this handler is registered for.
     */
    @Override // com.prinevia.zdetection.internal.handlers.CommandHandler
    public ZipsZcloud.zips_command_names forCommand() {
        int next = sequenceValue + 45;
        sequenceIndex = next % 128;
        if (next % 2 == 0) {
            int i = 96 / 0;
        }
        return ZipsZcloud.zips_command_names.COMMAND_WHITELIST_ACCESS_POINTS;
    }

    @Override // com.prinevia.zdetection.internal.handlers.CommandHandler
    public void handle(Context context, ZipsZcloud.zIPSCommand command, String cid) throws Exception {
        int next = sequenceIndex + 123;
        sequenceValue = next % 128;
        logMessage("handle()");
        // Stores the time of this whitelist update in milliseconds since the epoch before any
        // threats are examined.
        ZipsStatistics.setStat("STAT_AP_WHITELIST_UPDATE_DATE", System.currentTimeMillis());
        // Covers all network threats, not only active ones, so older stored entries are also
        // checked against the whitelist.
        Iterator<Threat> it = ThreatUtil.getAllNetworkThreats().iterator();
        if (next % 2 != 0) {
            int i = 17 / 0;
        }
        while (it.hasNext()) {
            sequenceValue = (sequenceIndex + 23) % 128;
            Threat threat = it.next();
            String bssid;
            // The BSSID is used only while location services are on; otherwise an empty string
            // goes to the whitelist lookup, leaving SSID and type as the only values that can
            // match.
            if (ZDetectionInternal.isLocationEnabled(context)) {
                int locationNext = sequenceIndex + 81;
                sequenceValue = locationNext % 128;
                bssid = threat.getBSSID();
                if (locationNext % 2 != 0) {
                    int length = ((Object[]) null).length;
                }
            } else {
                bssid = "";
            }
            String ssid = threat.getSSID();
            // The threat type's numeric value serves as the subtype code in the whitelist lookup.
            int subtypeCode = threat.getThreatType().getValue();
            logMessage("Threat - " + threat.getThreatUUID());
            logMessage("\tbssid:" + bssid);
            logMessage("\tssid:" + ssid);
            logMessage("\ttype:" + threat);
            if (Zips.isNetworkWhitelisted(bssid, ssid, subtypeCode)) {
                int whitelistNext = sequenceIndex + 63;
                sequenceValue = whitelistNext % 128;
                logMessage("\t\tWhitelisted. Mitigating. Removing.");
                // The threat is marked mitigated before it is deleted, so the mitigation is
                // applied while the threat still exists.
                threat.setMitigated(context);
                ThreatUtil.deleteThreat(context, threat);
                if (whitelistNext % 2 != 0) {
                    int length = ((Object[]) null).length;
                }
            }
            sequenceIndex = (sequenceValue + 109) % 128;
        }
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
