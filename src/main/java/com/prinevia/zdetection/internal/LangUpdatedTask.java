package com.prinevia.zdetection.internal;

class LangUpdatedTask implements Runnable {
    private final String eventJson;

    LangUpdatedTask(String eventJson) {
        this.eventJson = eventJson;
    }

    /**
     * Hands the language update to the threat response manager, which holds the localized texts.
     */
    @Override
    public void run() {
        DynamicDetection.forwardThreatResponse(eventJson);
    }
}
