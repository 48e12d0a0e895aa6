/*
 * Reacts to the phishing VPN's own lifecycle for DetectionWorkerManager. On start it calls
 * disable2 on the manager's VpnWatcher; on stop it recomputes the VPN state. External VPN events
 * are ignored here.
 */
package com.prinevia.zdetection.internal;

class PhishingVpnCallback implements ZVpnCallback {
    final DetectionWorkerManager outerManager;
    PhishingVpnCallback(DetectionWorkerManager outerManager){
        this.outerManager = outerManager;
    }
    @Override
    public void onVpnStarted() {
        DetectionWorkerManager.log("Phishing VPN Started.");
        outerManager.vpnManager.disable2();
    }

    @Override
    public void onVpnStopped() {

        DetectionWorkerManager.log("Phishing VPN Stopped.");
        outerManager.calculateVpnState2();
    }

    @Override
    public void onExternalVpnStarted() {

    }

    @Override
    public void onExternalVpnStopped() {

    }
}
