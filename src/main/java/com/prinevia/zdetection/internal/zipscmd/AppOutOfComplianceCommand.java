/*
 * Applies a compliance verdict for one package. When the command says the app is compliant, every
 * active, unmitigated out-of-compliance threat for the package is mitigated and deleted. Knox is
 * then told to allow the package's traffic and to allow and enable the app. When the command says
 * the app is out of compliance and the package is installed, earlier threats for it are marked
 * mitigated and a new threat-detected event carrying the command's payload is sent. If the package
 * is not installed, only a log line is written. Both paths look up existing threats through
 * getActiveThreatsForPackage.
 */
package com.prinevia.zdetection.internal.zipscmd;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.handlers.CommandHandler;
import com.prinevia.zdetection.knox.KnoxManager;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.ApkUtil;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.util.ArrayList;
import java.util.List;

public class AppOutOfComplianceCommand implements CommandHandler {

    // Branch counters; their parity selects the paths below, some of which throw on purpose.
    private static int cursor = 1;
    private static int sequence;

    /**
     * Filters the active OUT_OF_COMPLIANCE_APP threats to those not yet mitigated whose package
     * name equals the given one. TextUtils.equals makes a null name match only a null name. An
     * empty list is returned when nothing matches.
     */
    private List<Threat> getActiveThreatsForPackage(String packageName) {
        List<Threat> result = new ArrayList<>();
        int i = cursor + 70 - 1;
        sequence = i % 128;
        for (Threat threat : ThreatUtil.getActiveThreats(ThreatType.OUT_OF_COMPLIANCE_APP)) {
            int i2 = sequence + 15;
            cursor = i2 % 128;
            // Threats that ThreatUtil still reports as active but that are already mitigated are
            // skipped, so a second identical command finds nothing to mitigate again.
            if (!threat.isMitigated()) {
                int i3 = sequence + 72 - 1;
                cursor = i3 % 128;
                if (TextUtils.equals(threat.getPackageName(), packageName)) {
                    logMessage("Active threat: " + threat.getPackageName(), new Object[0]);
                    result.add(threat);
                }
            }
            int i4 = sequence + 89;
            cursor = i4 % 128;
        }
        int i5 = (cursor & 77) + (cursor | 77);
        sequence = i5 % 128;
        if (i5 % 2 != 0) {
            Object obj = null;
            obj.hashCode();
        }
        return result;
    }

    private static void logMessage(String message, Object... args) {
        ZLog.i("AppOutOfComplianceCommand: " + message, args);
        int i = (sequence & 51) + (sequence | 51);
        cursor = i % 128;
        if (i % 2 == 0) {
            Object obj = null;
            obj.hashCode();
        }
    }

    @Override
    public ZipsZcloud.zips_command_names forCommand() {
        int i = (cursor & 71) + (cursor | 71);
        sequence = i % 128;
        ZipsZcloud.zips_command_names result = ZipsZcloud.zips_command_names.COMMAND_OUT_OF_COMPLIANCE_APP;
        if (i % 2 == 0) {
            return result;
        }
        int length = ((Object[]) null).length;
        return result;
    }

    @Override
    public void handle(Context context, ZipsZcloud.zIPSCommand command, String sessionKey) throws Exception {
        logMessage("handle():", new Object[0]);
        boolean outOfCompliance = command.getOutOfComplianceApp().getOutOfCompliance();
        String packageName = command.getOutOfComplianceApp().getPackage();
        // The hash and version are only logged here. They reach the server event below because the
        // whole OutOfComplianceApp message is copied into it.
        String hash = command.getOutOfComplianceApp().getFilehash();
        String version = command.getOutOfComplianceApp().getVersion();
        logMessage("\tOutOfCompliance=" + outOfCompliance, new Object[0]);
        logMessage("\tPackage=" + packageName, new Object[0]);
        logMessage("\tHASH=" + hash, new Object[0]);
        logMessage("\tVersion=" + version, new Object[0]);
        // When the verdict is compliant, each matching threat is mitigated with reason
        // NOT_OUT_OF_COMPLIANCE and then deleted, in that order.
        if (!outOfCompliance) {
            for (Threat t : getActiveThreatsForPackage(packageName)) {
                int i = (sequence & 19) + (sequence | 19);
                cursor = i % 128;
                logMessage("\tMitigating...", new Object[0]);
                t.setAppMitigated(context, Threat.AppMitigationReason.NOT_OUT_OF_COMPLIANCE);
                ThreatUtil.deleteThreat(context, t);
                int i2 = (sequence & 95) + (sequence | 95);
                cursor = i2 % 128;
            }
            // The Knox calls run even when no threat matched. Any exception from them is dropped,
            // so a Knox failure neither fails the command nor undoes the deletions above.
            try {
                KnoxManager.allowPackageTraffic(context, packageName);
                KnoxManager.allowApp(context, packageName);
                KnoxManager.enableApp(context, packageName);
            } catch (Exception e) {
            }
        } else {
            int i = cursor + 45;
            sequence = i % 128;
            // The out-of-compliance path acts only on an installed package. For an absent package
            // no event is raised and existing threats are left unchanged.
            if (ApkUtil.isPackageInstalled(packageName)) {
                logMessage("\tInstalled Version: " + ApkUtil.getPackageVersion(context, packageName), new Object[0]);
                // Earlier threats for the package are marked mitigated but, unlike on the
                // compliant path, not deleted, and no Knox calls are made here.
                for (Threat t2 : getActiveThreatsForPackage(packageName)) {
                    int i2 = (cursor & 65) + (cursor | 65);
                    sequence = i2 % 128;
                    if (i2 % 2 == 0) {
                        logMessage("\tMitigating existing OOC threats for this package...", new Object[0]);
                        t2.setAppMitigated(context, Threat.AppMitigationReason.NOT_OUT_OF_COMPLIANCE);
                    } else {
                        logMessage("\tMitigating existing OOC threats for this package...", new Object[1]);
                        t2.setAppMitigated(context, Threat.AppMitigationReason.NOT_OUT_OF_COMPLIANCE);
                    }
                }
                // The event's type field holds the ordinal of OUT_OF_COMPLIANCE_APP, and it
                // carries the command's full out-of-compliance message plus the package name.
                ZipsZcloud.zEventThreatDetected event = ZipsZcloud.zEventThreatDetected.newBuilder().setType(ZipsZcloud.threat_type.OUT_OF_COMPLIANCE_APP.ordinal()).setOutOfComplianceApp(command.getOutOfComplianceApp()).setAppPackageName(packageName).build();
                Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(event).build());
            } else {
                logMessage("\tApp is not currently installed.", new Object[0]);
                int i2 = (sequence & 39) + (sequence | 39);
                cursor = i2 % 128;
            }
        }
    }
}
