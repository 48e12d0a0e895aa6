package com.prinevia.zdeviceevents;

/**
 * Receives the reply to an event submitted for a response.
 */
public interface ZDeviceEventsCallback {
    void onCallback(String value);
}
