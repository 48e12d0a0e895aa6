/*
 * Carries a command JSON string so that running it hands the string to
 * DynamicDetection.onRuleRunComplete.
 */
package com.prinevia.zdetection.internal;

class CommandRunnable implements Runnable {
    private final String commandJson;

    public CommandRunnable(String commandJson) {
        this.commandJson = commandJson;
    }

    @Override
    public void run() {
        DynamicDetection.onRuleRunComplete(commandJson);
    }
}
