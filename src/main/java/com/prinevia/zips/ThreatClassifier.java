package com.prinevia.zips;

import android.content.Context;

import com.prinevia.zdetection.api.v1.DetectionState;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.threats.AppThreatClassifier;
import com.prinevia.zdetection.threats.HostThreatClassifier;
import com.prinevia.zdetection.threats.NetworkThreatClassifier;

/**
 * Runs the app, device and network classifiers of the engine and joins their results.
 */
class ThreatClassifier {

    private final Context context;

    ThreatClassifier(Context context) {
        this.context = context;
    }

    ThreatState classify() {
        DetectionState state = ZDetectionInternal.getCurrentDetectionState();
        boolean disabled = state == null || state.engineState != ZEngineState.DETECTING;

        return new ThreatState(new AppThreatClassifier(context).getClassification(),
                new HostThreatClassifier(context).getClassification(),
                new NetworkThreatClassifier(context).getClassification(), disabled);
    }
}
