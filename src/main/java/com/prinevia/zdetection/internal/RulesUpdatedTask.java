package com.prinevia.zdetection.internal;

class RulesUpdatedTask implements Runnable {
    private final DynamicDetection detector;

    RulesUpdatedTask(DynamicDetection detector) {
        this.detector = detector;
    }

    /**
     * Logs the rules that are active after an update.
     */
    @Override
    public void run() {
        detector.logActiveRules();
    }
}
