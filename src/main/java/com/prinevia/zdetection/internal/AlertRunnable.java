/*
 * Carries a JSON request string so that running it passes the string to
 * DynamicDetection.onRuleRunStart.
 */
package com.prinevia.zdetection.internal;

class AlertRunnable implements Runnable {
    private final String requestJson;

    public AlertRunnable(String requestJson) {
        this.requestJson = requestJson;
    }

    @Override
    public void run() {
        DynamicDetection.onRuleRunStart(requestJson);
    }
}
