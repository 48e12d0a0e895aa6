/*
 * Wraps an ExternalVpnCallback so its network-change handling can run as a plain Runnable.
 */
package com.prinevia.zdetection.service;

class VpnTaskRunner implements Runnable {
    private final ExternalVpnCallback task;

    public VpnTaskRunner(ExternalVpnCallback task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.handleNetworkChange();
    }
}
