/*
 * Relays the watcher's external VPN start and stop events straight to the matching
 * ZDetectionInternal handlers.
 */
package com.prinevia.zdetection.internal;

class ExternalVpnAdapter implements VpnWatcher.ExternalVpnListener {
    ExternalVpnAdapter(DetectionWorkerManager manager) {}

    @Override
    public void onExternalVpnStarted() {
        ZDetectionInternal.onExternalVpnStarted();
    }
    @Override
    public void onExternalVpnStopped() {
        ZDetectionInternal.onExternalVpnStopped();
    }
}
