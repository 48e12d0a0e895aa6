package com.prinevia.zdetection.service;

/**
 * Applies whitelistUrlBridge for the captured key to the service given at run time.
 */
class VpnKeyRunnable implements ZVpnService.VpnRunnable {
    private final String key;

    public VpnKeyRunnable(String key) {
        this.key = key;
    }

    @Override
    public void run(ZVpnService service) {
        ZVpnService.whitelistUrlBridge(this.key, service);
    }
}
