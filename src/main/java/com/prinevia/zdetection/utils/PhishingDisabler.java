/*
 * ZVpnService action that, when run with a service, calls its disablePhishing(); INSTANCE is a
 * shared stateless instance.
 */
package com.prinevia.zdetection.utils;

import com.prinevia.zdetection.service.ZVpnService;

class PhishingDisabler implements ZVpnService.VpnRunnable {

    public static final PhishingDisabler INSTANCE = new PhishingDisabler();

    public PhishingDisabler() { }

    @Override
    public void run(ZVpnService v) {
        v.disablePhishing();
    }

}
