/*
 * Handles a cloud response to a ZBLB lookup and always acknowledges the command with a
 * command-executed event carrying its id. Only the MALICIOUS_APP detection type does more. If the
 * package is installed and has no active APK_SUSPECTED threat, it builds a threat-detected event
 * that describes the package and the remote verdict, then sends it before the acknowledgement.
 * Every other case, including an uninstalled package or an existing threat, sends only the
 * acknowledgement.
 */
package com.prinevia.zdetection.internal.zipscmd;

import android.content.Context;

import com.prinevia.zcloud.common.Zcloud;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.handlers.CommandHandler;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.ApkUtil;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

public class ZblbResponseCommand implements CommandHandler {

    private static void logMessage(String msg) {
        ZLog.i("ZBLBResponse: " + msg);
    }

    @Override
    public ZipsZcloud.zips_command_names forCommand() {
        ZipsZcloud.zips_command_names result = ZipsZcloud.zips_command_names.COMMAND_ZBLB_RESPONSE;
        return result;
    }

    @Override
    public void handle(Context context, ZipsZcloud.zIPSCommand rawCommand, String commandId) {
        ZipsZcloud.zCommandZBLBResponse response = rawCommand.getZblbResponse();
        logMessage("handle(): " + response.getType());
        // The acknowledgement is built first with only the command id, and each exit path sends it
        // exactly once.
        Zcloud.zEventCommandExecuted.Builder eventResponseBuilder = Zcloud.zEventCommandExecuted.newBuilder();
        eventResponseBuilder.setCommandId(commandId);
        if (response.getType() == ZipsZcloud.zCommandZBLBResponse.DetectionType.MALICIOUS_APP) {
            String packageName = response.getPackage();
            logMessage("\tPackage: " + packageName);
            // A package that is not installed gets no threat, only the acknowledgement.
            if (!ApkUtil.isPackageInstalled(packageName)) {
                logMessage("\tThe package (" + packageName + ") is not installed. Bypassing.");
                com.prinevia.zips.Zcloud.notifyEvent(eventResponseBuilder.build().toByteArray());
                return;
            }
            // An existing active APK_SUSPECTED threat for the package stops a second threat from
            // being raised.
            Threat activeAppThreat = ThreatUtil.getActiveAppThreat(packageName, ThreatType.APK_SUSPECTED);
            if (activeAppThreat != null) {
                logMessage("\tThere is an active threat for this package already. Bypassing.");
                byte[] eventResponse = eventResponseBuilder.build().toByteArray();
                com.prinevia.zips.Zcloud.notifyEvent(eventResponse);
                return;
            }
            ZipsZcloud.zEventThreatDetected.Builder threatBuilder = ZipsZcloud.zEventThreatDetected.newBuilder().setType(ZipsZcloud.threat_type.APK_SUSPECTED.ordinal());
            ZipsZcloud.zEventThreatDetected.zHostAttack.Builder hostAttack = ZipsZcloud.zEventThreatDetected.zHostAttack.newBuilder();
            hostAttack.setFilename(response.getFilename());
            hostAttack.setFileHash(response.getFilehash());
            // The scan category is fixed to INSTALLED and the source to REMOTE, while the verdict
            // fields are copied from the response.
            hostAttack.setMalwareScanCategory(ZipsZcloud.ScanCategory.INSTALLED);
            hostAttack.setMalwareRiskScale(response.getMalwareRiskScale());
            hostAttack.setProcess(response.getAppName());
            hostAttack.setDetectedLocally(false);
            hostAttack.setApplication(response.getPackage());
            hostAttack.setMalwareDetectionSource(ZipsZcloud.MalwareSource.REMOTE);
            hostAttack.setIsBlacklisted(response.getIsBlacklisted());
            hostAttack.setIsMalicious(response.getIsMalicious());
            hostAttack.setMalwareRiskScale(response.getMalwareRiskScale());
            // The threat is named after the highest-scoring match
            String malwareThreatName = "";
            // The threat name starts empty with a score of 0, so it stays empty when there are no
            // matches or no score is above 0. Example: scores 0.4, 0.9, 0.9 pick the second match,
            // because the strict comparison keeps the first of a tie.
            float maxScore = 0.0f;
            if (response.getMatchesCount() > 0) {
                int i = 0;
                while (i < response.getMatchesCount()) {
                    ZipsZcloud.zCommandZBLBResponse.Match match = response.getMatches(i);
                    // Every match is copied into the event, whatever its score, and only the name
                    // choice depends on the maximum.
                    hostAttack.addMalwareMatches(ZipsZcloud.zEventThreatDetected.zHostAttack.zMalwareMatch.newBuilder()
                            .setName(match.getName()).setScore(match.getScore()).build());
                    if (match.getScore() > maxScore) {
                        maxScore = match.getScore();
                        malwareThreatName = match.getName();
                    }
                    i++;
                }
            }
            hostAttack.setMalwareThreatName(malwareThreatName);
            // The installer source comes from ApkUtil for this package, the cogito fields are set
            // to 0 and an empty string, and the detector type is GMS.
            threatBuilder.setType(ZipsZcloud.threat_type.APK_SUSPECTED.ordinal()).setInstallerSource(ApkUtil.getInstallerSource(context, packageName)).setHostAttack(hostAttack).setCogitoIsMalware(0.0f).setCogitoAttributes("").setMalwareDetectionType(ZipsZcloud.zEventThreatDetected.malware_detector_type.GMS);
            ZipsZcloud.zEventThreatDetected detected = threatBuilder.build();
            ZipsZcloud.zIPSEvent event = ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(detected).build();
            // The threat event is sent before the acknowledgement that follows.
            com.prinevia.zips.Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, event);
        }
        // Reached for every detection type other than MALICIOUS_APP, and after the threat event
        // for a new malicious app.
        com.prinevia.zips.Zcloud.notifyEvent(eventResponseBuilder.build().toByteArray());
    }
}
