/*
 * Carries a message string so that running it passes the string to
 * DynamicDetection.onDownloadComplete.
 */
package com.prinevia.zdetection.internal;

class LogoutRunnable implements Runnable {
    private final String message;

    public LogoutRunnable(String message) {
        this.message = message;
    }

    @Override
    public void run() {
        DynamicDetection.onDownloadComplete(message);
    }
}
