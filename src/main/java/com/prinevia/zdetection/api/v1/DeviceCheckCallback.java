package com.prinevia.zdetection.api.v1;

/**
 * Told when a device integrity check has finished.
 */
public interface DeviceCheckCallback {

    void onCompleted();
}
