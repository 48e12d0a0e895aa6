/*
 * Stateless task that, when a ZVpnService runs it, asks that service to reload its VPN settings.
 */
package com.prinevia.zdetection.service;

class ReloadSettingsRunnable implements ZVpnService.VpnRunnable {
    public static final ReloadSettingsRunnable INSTANCE = new ReloadSettingsRunnable();

    public ReloadSettingsRunnable() {}

    @Override
    public void run(ZVpnService service) {
        service.reloadVPNSettings();
    }
}
