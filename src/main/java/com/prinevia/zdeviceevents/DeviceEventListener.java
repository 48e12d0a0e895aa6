package com.prinevia.zdeviceevents;

/**
 * Receives the events of the topic it listens to. A reply given through the callback goes back
 * to the submitter.
 */
public interface DeviceEventListener {
    void onEvent(String topic, String payload, ZDeviceEventsCallback callback);
}
