package com.prinevia.zdetection.service;

/**
 * Defers the restart of the local VPN, after the captured service was destroyed, until whoever
 * holds this Runnable executes it.
 */
class VpnStarter implements Runnable {
    private final ZVpnService service;

    public VpnStarter(ZVpnService service) {
        this.service = service;
    }

    @Override
    public void run() {
        ZVpnService.enableLocalVpnAndAskPermission(this.service.getApplicationContext(), null, null);
    }
}
