package com.prinevia.zdetection.service;

/**
 * Defers destroyBridge on the captured service until whoever holds this Runnable executes it.
 */
class VpnStarter implements Runnable {
    private final ZVpnService service;

    public VpnStarter(ZVpnService service) {
        this.service = service;
    }

    @Override
    public void run() {
        ZVpnService.destroyBridge(this.service);
    }
}
