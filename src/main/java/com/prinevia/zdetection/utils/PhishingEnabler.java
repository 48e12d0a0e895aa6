package com.prinevia.zdetection.utils;

import com.prinevia.zdetection.service.ZVpnService;

class PhishingEnabler implements ZVpnService.VpnRunnable {
    /**
     * Shared instance that enables phishing on the VPN service.
     */
    public static final PhishingEnabler instance = new PhishingEnabler();

    public PhishingEnabler() {

    }

    /**
     * VpnUtil hands this to ZVpnService whether or not the service is already running.
     */
    @Override
    public void run(final ZVpnService service) {
        service.enablePhishing();
    }
}
