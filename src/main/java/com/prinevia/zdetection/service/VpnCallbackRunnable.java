/*
 * Stateless task that stops the VPN of the ZVpnService it is run against.
 */
package com.prinevia.zdetection.service;

class VpnCallbackRunnable implements ZVpnService.VpnRunnable {
    public static final VpnCallbackRunnable INSTANCE = new VpnCallbackRunnable();

    public VpnCallbackRunnable() {}

    @Override
    public void run(ZVpnService service) {
        service.stopVpn();
    }
}
