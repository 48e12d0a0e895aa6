package com.prinevia.zdeviceevents;

import org.json.JSONException;

/**
 * Receives the reply to an event submitted for a response.
 */
public interface ZDeviceEventsCallback {
    void onCallback(String value) throws JSONException;
}
