package com.prinevia.zdetection.internal;

import com.prinevia.zdetection.ThreatResponseManager;
import android.content.Context;
import android.net.Uri;

import com.prinevia.zdetection.api.v1.Threat;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;

/**
 * The parts of ZDetectionInternal that threats and the app's crypto helpers reach: the app
 * context, the threat response manager, the debug log and the report of a mitigation.
 */
public class ZDetectionLogger {

    public static Context getContext() {
        return ZDetectionInternal.getAppContext();
    }

    public static ThreatResponseManager getThreatConfiguration() {
        return ZDetectionInternal.getThreatResponseManager();
    }

    public static void log(ZLogLevel level, String message) {
        ZDetectionInternal.logEvent(level, message);
    }

    /**
     * Logs the mitigation of the threat stored at the uri and tells the ThreatMitigationCallbacks.
     */
    public static void logMitigation(Uri uri, Threat threat) {
        ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Threat mitigated: " + threat.getThreatType().name());
        ZDetectionInternal.notifyThreatMitigated(uri, threat);
    }
}
