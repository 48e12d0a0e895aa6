/*
 * Checks whether a debugger is attached and reports it as a device event. performCheck skips the
 * detector when a debug-enabled threat is already active. Otherwise it asks the DexGuard debugger
 * detector once and, on a hit, logs the finding and submits it through notifyThreat under the
 * debug-enabled event key with the reason "DebugDetector:isDebuggerConnected".
 */
package com.prinevia.zdetection.internal.internalevent.checks;

import android.content.Context;

import com.guardsquare.dexguard.runtime.detection.DebugDetector;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdeviceevents.JSON;
import com.prinevia.zdeviceevents.ZDeviceEvents;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

import java.security.SecureRandom;

public class DebugCheck extends VulnerabilityCheck {
    private static int seed = 1;
    private static int stepCount;

    private void notifyThreat(String message) {
        logMessage("notifyThreat: " + message);
        ZDeviceEvents.getInstance().submit("com.guardsquare.debug_enabled_apk", JSON.put("reason", message).toString());
        int i = stepCount + 3;
        seed = i % 128;
        if (i % 2 == 0) {
            int i2 = 45 / 0;
        }
    }

    private static void logMessage(String message) {
        ZLog.i("GuardSquareDebugCheck: " + message);
        int i = (seed + 114) - 1;
        stepCount = i % 128;
    }

    @Override // com.prinevia.zdetection.internal.internalevent.checks.VulnerabilityCheck
    public ThreatType getThreatType() {
        int i = seed;
        stepCount = ((i & 79) + (i | 79)) % 128;
        ThreatType threatType = ThreatType.DEBUG_ENABLED_APK;
        int i2 = seed;
        stepCount = ((i2 & 71) + (i2 | 71)) % 128;
        return threatType;
    }

    @Override // com.prinevia.zdetection.internal.internalevent.checks.VulnerabilityCheck
    protected void performCheck(Context context, ZipsInternal.zIPSEvent zIPSEvent) throws Exception {
        int i = seed;
        stepCount = (((i | 51) << 1) - (i ^ 51)) % 128;
        logMessage("onCheck: ");
        // The detector runs only when no DEBUG_ENABLED_APK threat is active, so an attached
        // debugger is reported once rather than on every check.
        if (ThreatUtil.getActiveThreats(getThreatType()).size() == 0) {
            try {
                // The detector returns the nonce unchanged when no debugger is attached
                int nextInt = new SecureRandom().nextInt();
                // Unlike the other detectors, this one takes no context, only the random value.
                if (DebugDetector.isDebuggerConnected(nextInt) != nextInt) {
                    stepCount = ((seed + 80) - 1) % 128;
                    logMessage("\tIs debuggable.");
                    notifyThreat("DebugDetector:isDebuggerConnected");
                }
            } catch (Throwable th) {
                // Failures from the detector or the submit are logged and swallowed, so the check
                // ends normally without an event.
                logMessage("\tThrown: " + th);
            }
        }
        int i2 = seed;
        stepCount = ((i2 & 19) + (i2 | 19)) % 128;
    }
}
