package com.prinevia.zdetection.internal;

class ThreatMitigatedTask implements Runnable {
    private final DynamicDetection detector;
    private final String threatJson;

    ThreatMitigatedTask(DynamicDetection detector, String threatJson) {
        this.detector = detector;
        this.threatJson = threatJson;
    }

    /**
     * Feeds the captured JSON to this detector's onDynamicThreatMitigated.
     */
    @Override
    public void run() {
        detector.onDynamicThreatMitigated(threatJson);
    }
}
