/*
 * Checks whether the device is rooted and reports a hit as a device event. performCheck skips
 * detection when a device-rooted threat is already active. Otherwise it calls the DexGuard root
 * detector with a fresh random value and the fixed argument 268. On a hit it logs "Is rooted." and
 * submits the reason "RootDetector" through notifyThreat under the device rooted event key.
 */
package com.prinevia.zdetection.internal.internalevent.checks;

import android.content.Context;

import com.guardsquare.dexguard.runtime.detection.RootDetector;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdeviceevents.JSON;
import com.prinevia.zdeviceevents.ZDeviceEvents;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

import java.security.SecureRandom;

public class RootedCheck extends VulnerabilityCheck {
    private static int seed = 1;
    private static int stepCount;

    /**
     * Wraps the message in a JSON object with one reason field before submitting it.
     */
    private void notifyThreat(String message) {
        logMessage("notifyThreat: " + message);
        ZDeviceEvents.getInstance().submit("com.guardsquare.device_rooted", JSON.put("reason", message).toString());
        int i = (stepCount + 106) - 1;
        seed = i % 128;
        if (i % 2 == 0) {
            ((RootedCheck) null).hashCode();
        }
    }

    private static void logMessage(String message) {
        ZLog.i("GuardSquareRootedCheck: " + message);
        int i = stepCount;
        int i2 = (i ^ 13) + ((i & 13) << 1);
        seed = i2 % 128;
        if (i2 % 2 == 0) {
            int length = ((Object[]) null).length;
        }
    }

    @Override // com.prinevia.zdetection.internal.internalevent.checks.VulnerabilityCheck
    public ThreatType getThreatType() {
        int i = stepCount;
        seed = ((i & 55) + (i | 55)) % 128;
        ThreatType threatType = ThreatType.DEVICE_ROOTED;
        int i2 = seed;
        stepCount = ((i2 & 59) + (i2 | 59)) % 128;
        return threatType;
    }

    @Override // com.prinevia.zdetection.internal.internalevent.checks.VulnerabilityCheck
    protected void performCheck(Context context, ZipsInternal.zIPSEvent zIPSEvent) throws Exception {
        stepCount = (seed + 71) % 128;
        logMessage("onCheck: ");
        // Any active DEVICE_ROOTED threat ends the check before the detector runs, so a rooted
        // device is reported once rather than on each check.
        if (ThreatUtil.getActiveThreats(getThreatType()).size() == 0) {
            try {
                // The detector returns the nonce unchanged when the device is not rooted
                int nextInt = new SecureRandom().nextInt();
                if (RootDetector.isDeviceRooted(context, nextInt, 268) != nextInt) {
                    int i = seed;
                    int i2 = (i & 1) + (i | 1);
                    stepCount = i2 % 128;
                    // Both branches log and submit the same finding.
                    if (i2 % 2 != 0) {
                        logMessage("\tIs rooted.");
                        notifyThreat("RootDetector");
                        ((RootedCheck) null).hashCode();
                    } else {
                        logMessage("\tIs rooted.");
                        notifyThreat("RootDetector");
                    }
                }
            } catch (Throwable th) {
                // Failures from the detector or the submit are logged and swallowed, so no
                // exception reaches the caller and no event is sent.
                logMessage("\tThrown: " + th);
            }
        }
        int i3 = stepCount + 103;
        seed = i3 % 128;
        if (i3 % 2 == 0) {
            int length = ((Object[]) null).length;
        }
    }
}
