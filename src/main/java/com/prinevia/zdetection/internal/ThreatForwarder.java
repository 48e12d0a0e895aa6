package com.prinevia.zdetection.internal;

import android.net.Uri;

import com.prinevia.zdetection.api.v1.Threat;
import com.prinevia.zdetection.api.v1.ThreatCallback;

/**
 * Forwards each threat to {@link DynamicDetection#watchThreatForMitigation}, so the rule engine
 * watches threats it raised for their mitigation.
 */
class ThreatForwarder implements ThreatCallback {
    private final DynamicDetection detector;

    ThreatForwarder(DynamicDetection detector) {
        this.detector = detector;
    }

    @Override
    public void onThreat(Uri uri, Threat threat) {
        detector.watchThreatForMitigation(uri, threat);
    }
}
