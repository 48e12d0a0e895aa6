package com.prinevia.zdetection.internal;

/**
 * Told when the engine's own VPN (ZVpnService) or another app's VPN starts or stops.
 */
public interface ZVpnCallback {

    void onVpnStarted();

    void onVpnStopped();

    void onExternalVpnStarted();

    void onExternalVpnStopped();
}
