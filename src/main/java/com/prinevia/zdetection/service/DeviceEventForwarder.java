package com.prinevia.zdetection.service;

import com.prinevia.zdeviceevents.DeviceEventListener;
import com.prinevia.zdeviceevents.ZDeviceEventsCallback;

/**
 * Routes every device event to onPhishingReply with the held api, passing the callback along so
 * the reply can be sent later.
 */
class DeviceEventForwarder implements DeviceEventListener {
    private final ZVpnApi api;

    public DeviceEventForwarder(ZVpnApi api) {
        this.api = api;
    }

    @Override
    public void onEvent(String url_arg, String reqId, ZDeviceEventsCallback callbackInterface) {
        ZVpnApi.onPhishingReply(this.api, url_arg, reqId, callbackInterface);
    }
}
