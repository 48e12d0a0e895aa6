package com.prinevia.zdetection.service;

/**
 * Whitelists the captured URL on the VPN of the service given at run time.
 */
class VpnKeyRunnable implements ZVpnService.VpnRunnable {
    private final String key;

    public VpnKeyRunnable(String key) {
        this.key = key;
    }

    @Override
    public void run(ZVpnService service) {
        service.vpnApi.notifyWhitelisted(this.key);
    }
}
