/*
 * Checks whether the app runs in an emulator or a virtual environment and reports the first
 * finding as a device event. performCheck returns without detecting when a device-emulator threat
 * is already active. Otherwise it asks the emulator detector first and the virtual environment
 * detector second, with one random value shared between them. The name of the detector that fired
 * becomes the reason passed to notifyThreat, which logs it and submits it as JSON under the device
 * emulator event key.
 */
package com.prinevia.zdetection.internal.internalevent.checks;

import android.content.Context;
import android.text.TextUtils;

import com.guardsquare.dexguard.runtime.detection.EmulatorDetector;
import com.guardsquare.dexguard.runtime.detection.VirtualEnvironmentDetector;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdeviceevents.JSON;
import com.prinevia.zdeviceevents.ZDeviceEvents;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

import java.security.SecureRandom;

public class EmulatorCheck extends VulnerabilityCheck {
    private static int seed = 1;
    private static int stepCount;

    private void notifyThreat(String message) {
        logMessage("notifyThreat: " + message);
        ZDeviceEvents.getInstance().submit("com.guardsquare.device_emulator", JSON.put("reason", message).toString());
        int i = stepCount;
        seed = ((i ^ 95) + ((i & 95) << 1)) % 128;
    }

    private static void logMessage(String message) {
        ZLog.i("GuardSquareEmulatorCheck: " + message);
        int i = seed;
        stepCount = ((i & 3) + (i | 3)) % 128;
    }

    @Override // com.prinevia.zdetection.internal.internalevent.checks.VulnerabilityCheck
    public ThreatType getThreatType() {
        int i = seed;
        stepCount = ((i & 23) + (i | 23)) % 128;
        ThreatType threatType = ThreatType.DEVICE_EMULATOR;
        seed = (stepCount + 63) % 128;
        return threatType;
    }

    @Override // com.prinevia.zdetection.internal.internalevent.checks.VulnerabilityCheck
    protected void performCheck(Context context, ZipsInternal.zIPSEvent zIPSEvent) throws Exception {
        int i = stepCount + 111;
        seed = i % 128;
        logMessage("onCheck: ");
        // Counts the active DEVICE_EMULATOR threats. Any active one skips both detectors, so the
        // same finding is not submitted again.
        int size = ThreatUtil.getActiveThreats(getThreatType()).size();
        if (i % 2 == 0) {
            ((EmulatorCheck) null).hashCode();
        }
        if (size == 0) {
            try {
                String str;
                // Each detector returns the nonce unchanged when nothing was detected
                int nextInt = new SecureRandom().nextInt();
                // The emulator detector is asked first, so a virtual environment that also looks
                // like an emulator reports only "EmulatorDetector".
                if (EmulatorDetector.isRunningInEmulator(context, nextInt) != nextInt) {
                    str = "EmulatorDetector";
                    int i2 = stepCount;
                    int i3 = (i2 ^ 75) + ((i2 & 75) << 1);
                    seed = i3 % 128;
                    if (i3 % 2 == 0) {
                        ((EmulatorCheck) null).hashCode();
                    }
                } else if (VirtualEnvironmentDetector.isRunningInVirtualEnvironment(context, nextInt) != nextInt) {
                    int i2 = stepCount;
                    seed = (((i2 | 67) << 1) - (i2 ^ 67)) % 128;
                    str = "VirtualEnvironmentDetector";
                } else {
                    str = "";
                    int i2 = seed;
                    stepCount = (((i2 | 113) << 1) - (i2 ^ 113)) % 128;
                }
                // An empty reason means neither detector fired, and nothing is submitted.
                if (!TextUtils.isEmpty(str)) {
                    int i2 = seed;
                    int i3 = (i2 & 115) + (i2 | 115);
                    stepCount = i3 % 128;
                    notifyThreat(str);
                    if (i3 % 2 != 0) {
                        int length = ((Object[]) null).length;
                    }
                }
            } catch (Throwable th) {
                // Any throwable from the detectors or the submit is logged and not rethrown, so
                // performCheck ends normally with no event.
                logMessage("\tThrown: " + th);
            }
        }
        int i4 = stepCount;
        int i5 = ((i4 | 81) << 1) - (i4 ^ 81);
        seed = i5 % 128;
        if (i5 % 2 == 0) {
            int length = ((Object[]) null).length;
        }
    }
}
