/*
 * Captures a threat type, an index and a context so ThreatUtil.runTrimMitigatedThreats can run
 * later on whatever thread executes this Runnable.
 */
package com.prinevia.zdetection.threats;

import android.content.Context;

import com.prinevia.zdetection.api.v1.ThreatType;

class ThreatTask implements Runnable {
    private final ThreatType threatType;
    private final int index;
    private final Context context;

    public ThreatTask(ThreatType threatType, int index, Context context) {
        this.threatType = threatType;
        this.index = index;
        this.context = context;
    }

    @Override
    public void run() {
        ThreatUtil.runTrimMitigatedThreats(threatType, index, context);
    }
}
