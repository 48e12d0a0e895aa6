package com.prinevia.zdetection.internal;

/**
 * Device-admin actions the host app performs for the engine (console lock command, Knox devices).
 */
public interface DeviceAdminCallback {

    boolean isDeviceAdminEnabled();

    void enableDeviceAdmin();

    /**
     * Locks the screen, showing the message and setting the password given by the console.
     */
    void lockDeviceScreen(String message, String password);
}
