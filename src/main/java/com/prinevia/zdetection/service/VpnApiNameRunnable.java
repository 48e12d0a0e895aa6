package com.prinevia.zdetection.service;

/**
 * Defers forwardPhishingAlert for the captured name to whichever thread runs this.
 */
class VpnApiNameRunnable implements Runnable {
    private final String name;

    public VpnApiNameRunnable(String name) {
        this.name = name;
    }

    @Override
    public void run() {
        ZVpnApi.forwardPhishingAlert(name);
    }
}
