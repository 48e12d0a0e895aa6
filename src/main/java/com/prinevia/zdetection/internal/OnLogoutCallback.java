package com.prinevia.zdetection.internal;

/**
 * Told when the console logs the device out, with the message the console gave.
 */
public interface OnLogoutCallback {

    void onServerLogout(String reason);
}
