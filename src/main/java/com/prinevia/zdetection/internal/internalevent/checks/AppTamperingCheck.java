/*
 * Runs an app tampering check and reports a finding as a device event. performCheck returns early
 * when a tampering threat is already active. Otherwise it asks three DexGuard runtime detectors in
 * turn, keeps the name of the first one that fires as the reason, and hands that reason to
 * notifyThreat. notifyThreat logs the reason and submits it under the app tampering event key. All
 * log lines go through logMessage with a fixed prefix.
 */
package com.prinevia.zdetection.internal.internalevent.checks;

import android.content.Context;
import android.text.TextUtils;

import com.guardsquare.dexguard.runtime.detection.CertificateChecker;
import com.guardsquare.dexguard.runtime.detection.DebugDetector;
import com.guardsquare.dexguard.runtime.detection.HookDetector;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdeviceevents.JSON;
import com.prinevia.zdeviceevents.ZDeviceEvents;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

import java.security.SecureRandom;

public class AppTamperingCheck extends VulnerabilityCheck {
    private static int seed = 1;
    private static int stepCount;

    /**
     * Submits the reason as a JSON object with a single reason field; for example, a hooked app is
     * sent with reason "HookDetector".
     */
    private void notifyThreat(String message) {
        logMessage("notifyThreat: " + message);
        ZDeviceEvents.getInstance().submit("com.guardsquare.app_tampering", JSON.put("reason", message).toString());
        stepCount = (seed + 67) % 128;
    }

    private static void logMessage(String message) {
        ZLog.i("GuardSquareAppTamperingCheck: " + message);
        int i = seed;
        int i2 = ((i | 99) << 1) - (i ^ 99);
        stepCount = i2 % 128;
        if (i2 % 2 != 0) {
            ((AppTamperingCheck) null).hashCode();
        }
    }

    @Override // com.prinevia.zdetection.internal.internalevent.checks.VulnerabilityCheck
    public ThreatType getThreatType() {
        int i = (stepCount + 118) - 1;
        seed = i % 128;
        if (i % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        return ThreatType.APP_TAMPERING;
    }

    @Override // com.prinevia.zdetection.internal.internalevent.checks.VulnerabilityCheck
    protected void performCheck(Context context, ZipsInternal.zIPSEvent zIPSEvent) throws Exception {
        int i = stepCount;
        int i2 = (i & 15) + (i | 15);
        seed = i2 % 128;
        logMessage("onCheck: ");
        // getThreatType always answers APP_TAMPERING, so this counts the tampering threats already
        // active. A nonzero count ends the check before any detector runs, so a repeated check
        // does not submit the same finding again.
        int size = ThreatUtil.getActiveThreats(getThreatType()).size();
        if (i2 % 2 == 0) {
            int i3 = 73 / 0;
        }
        if (size != 0) {
            return;
        }
        try {
            String reason;
            // Each detector returns the nonce unchanged when nothing was detected
            int nextInt = new SecureRandom().nextInt();
            // The detectors form an else-if chain, so only the first one that fires is reported;
            // an app that is both hooked and debug-signed reports only "HookDetector".
            if (HookDetector.isApplicationHooked(context, nextInt) != nextInt) {
                int i3 = stepCount + 66 - 1;
                seed = i3 % 128;
                if (i3 % 2 == 0) {
                    int i4 = 9 / 0;
                }
                reason = "HookDetector";
            } else if (DebugDetector.isSignedWithDebugKey(context, nextInt) != nextInt) {
                int i3 = stepCount;
                seed = (((i3 | 25) << 1) - (i3 ^ 25)) % 128;
                reason = "DebugDetector - debug key";
                stepCount = (seed + 19) % 128;
            } else if (CertificateChecker.checkCertificate(context, nextInt) != nextInt) {
                int i3 = stepCount + 48 - 1;
                seed = i3 % 128;
                reason = "CertificateChecker";
            } else {
                reason = "";
                stepCount = (seed + 45) % 128;
            }
            // An empty reason means no detector fired, so nothing is submitted.
            if (TextUtils.isEmpty(reason)) {
                return;
            }
            int i3 = stepCount;
            int i4 = (i3 & 93) + (i3 | 93);
            seed = i4 % 128;
            notifyThreat(reason);
            if (i4 % 2 == 0) {
                ((AppTamperingCheck) null).hashCode();
            }
        } catch (Throwable th) {
            // Any exception or error from the detectors or the submit is logged and swallowed
            // here, so a failing detector ends the check with no event and nothing thrown to the
            // caller.
            logMessage("\tThrown: " + th);
        }
    }
}
