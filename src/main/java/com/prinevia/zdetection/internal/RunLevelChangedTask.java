package com.prinevia.zdetection.internal;

class RunLevelChangedTask implements Runnable {
    private final DynamicDetection detector;
    private final String event;

    RunLevelChangedTask(DynamicDetection detector, String event) {
        this.detector = detector;
        this.event = event;
    }

    /**
     * Reloads the monitored rule URLs for the new run level.
     */
    @Override
    public void run() {
        detector.onZddEvent(event);
    }
}
