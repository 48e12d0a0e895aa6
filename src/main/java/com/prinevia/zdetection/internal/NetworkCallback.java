package com.prinevia.zdetection.internal;

/**
 * Told when the device connects to or disconnects from a Wi-Fi network.
 */
public interface NetworkCallback {

    void onConnect(String ssid, boolean isEncrypted);

    void onDisconnect(String ssid);
}
