/*
 * Pairs a DynamicDetection instance with a config JSON string; running it calls
 * onDynamicThreatReceived on that instance with the string.
 */
package com.prinevia.zdetection.internal;

class ResetRunnable implements Runnable {
    private final DynamicDetection detector;
    private final String configJson;

    public ResetRunnable(DynamicDetection detector, String configJson) {
        this.detector = detector;
        this.configJson = configJson;
    }

    @Override
    public void run() {
        detector.onDynamicThreatReceived(configJson);
    }
}
