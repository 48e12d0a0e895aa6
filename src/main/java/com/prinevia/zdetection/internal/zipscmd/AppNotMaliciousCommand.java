package com.prinevia.zdetection.internal.zipscmd;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.database.ZDetectionDatabaseHelper;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.handlers.CommandHandler;
import com.prinevia.zdetection.knox.KnoxManager;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.util.Arrays;
import java.util.List;

import nl.qbusict.cupboard.CupboardFactory;

/**
 * Acts on a "not malicious" verdict for one package: every active suspected-APK or sideloaded-app
 * threat whose package name matches is marked mitigated with reason NOT_MALICIOUS and deleted from
 * the threat database. For each match, Knox is also told to allow the package's traffic and to
 * allow and enable the app. One content provider change notification follows when anything
 * matched, and the database helper is closed at the end.
 */
public class AppNotMaliciousCommand implements CommandHandler {

    // Branch counters; their parity selects the paths below, some of which throw on purpose.
    private static int cursor = 1;
    private static int sequence;

    @Override
    public ZipsZcloud.zips_command_names forCommand() {
        int i = (cursor & 59) + (cursor | 59);
        sequence = i % 128;
        ZipsZcloud.zips_command_names result = ZipsZcloud.zips_command_names.COMMAND_ZBLB_APP_NOT_MALICIOUS;
        if (i % 2 != 0) {
            Object obj = null;
            obj.hashCode();
        }
        int i2 = sequence + 114;
        cursor = (i2 - 1) % 128;
        if ((i2 % 2 != 0 ? '\b' : 18) != 18) {
            int i3 = 47 / 0;
        }
        return result;
    }

    @Override
    public void handle(Context context, ZipsZcloud.zIPSCommand command, String sessionKey) throws Exception {
        logMessage("handle():");
        String packageName = command.getZblbAppNotMalicious().getPackage();
        logMessage("\tpackage=" + packageName);
        boolean mitigated = false;
        // Only APK_SUSPECTED and SIDELOADED_APP threats are considered, so the same package
        // flagged under other threat types is left untouched.
        List<Threat> activeThreatList = ThreatUtil.getActiveThreats(Arrays.asList(new ThreatType[]{ThreatType.APK_SUSPECTED, ThreatType.SIDELOADED_APP}));
        // A single helper is opened before the loop, reused for every deletion, and closed after
        // it.
        ZDetectionDatabaseHelper zDetectionDatabaseHelper = new ZDetectionDatabaseHelper(context);
        logMessage("\tThreat Log: count=" + activeThreatList.size());
        for (Threat threat : activeThreatList) {
            logMessage("\t\tThreat: package=" + threat.getPackageName());
            // TextUtils.equals treats two nulls as equal, so a command with no package matches
            // threats that have no package name. Each match is handled on its own, so two matching
            // threats repeat all three Knox calls.
            if (TextUtils.equals(threat.getPackageName(), packageName)) {
                logMessage("\t\t\tRemoving Threat from LOG: " + threat.getPackageName());
                // The threat is marked mitigated before its row is deleted. The mitigation call
                // receives the still-existing record.
                threat.setAppMitigated(context, Threat.AppMitigationReason.NOT_MALICIOUS);
                CupboardFactory.cupboard().withDatabase(zDetectionDatabaseHelper.getWritableDatabase()).delete(threat);
                KnoxManager.allowPackageTraffic(context, packageName);
                KnoxManager.allowApp(context, packageName);
                KnoxManager.enableApp(context, packageName);
                mitigated = true;
            }
            int i = cursor + 101;
            sequence = i % 128;
        }
        // Observers of the threats content URI are notified once after the loop, and not at all
        // when no threat matched.
        if (mitigated) {
            int i = sequence + 111;
            cursor = i % 128;
            if (i % 2 == 0) {
                logMessage("\tNotifying ContentProvider of change.", new Object[1]);
            } else {
                logMessage("\tNotifying ContentProvider of change.");
            }
            context.getContentResolver().notifyChange(ZDetectionProvider.getContentUriThreatsApps(context), null);
        }
        // A failure to close the helper is only logged; the threats already deleted and the Knox
        // changes stay in effect.
        try {
            zDetectionDatabaseHelper.close();
        } catch (Exception ex) {
            logMessage("\tException closing threat db: " + ex);
            return;
        }
        int i2 = sequence + 45;
        cursor = i2 % 128;
    }

    private static void logMessage(String message, Object... args) {
        ZLog.i("AppNotMaliciousCommand: " + message, args);
        int i = sequence + 93;
        cursor = i % 128;
        if (i % 2 == 0) {
            Object obj = null;
            obj.hashCode();
        }
    }
}
