package com.prinevia.zdetection.service;

import com.prinevia.zdeviceevents.DeviceEventListener;
import com.prinevia.zdeviceevents.ZDeviceEventsCallback;
import com.prinevia.zlog.ZLog;

import org.json.JSONException;

/**
 * Routes every device event to handlePhishingReply with the held api, passing the callback along so
 * the reply can be sent later.
 */
class DeviceEventForwarder implements DeviceEventListener {
    private final ZVpnApi api;

    public DeviceEventForwarder(ZVpnApi api) {
        this.api = api;
    }

    @Override
    public void onEvent(String url_arg, String reqId, ZDeviceEventsCallback callbackInterface) {
        try {
            this.api.handlePhishingReply(url_arg, reqId, callbackInterface);
        } catch (JSONException e) {
            ZLog.w("zphish reply unreadable: " + e);
        }
    }
}
