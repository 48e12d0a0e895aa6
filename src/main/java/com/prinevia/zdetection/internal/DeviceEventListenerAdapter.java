/*
 * Adapts a DynamicDetection to the DeviceEventListener interface, passing each event's action,
 * JSON and callback straight through.
 */
package com.prinevia.zdetection.internal;

import com.prinevia.zdeviceevents.DeviceEventListener;
import com.prinevia.zdeviceevents.ZDeviceEventsCallback;

/**
 * Forwards device events to {@link DynamicDetection#onRuleRunStartEvent}
 */
class DeviceEventListenerAdapter implements DeviceEventListener {
    private final DynamicDetection deviceEventApi;

    public DeviceEventListenerAdapter(DynamicDetection deviceEventApi) {
        this.deviceEventApi = deviceEventApi;
    }

    @Override
    public void onEvent(String action, String eventJson, ZDeviceEventsCallback callback) {
        try {
            deviceEventApi.onRuleRunStartEvent(action, eventJson, callback);
        } catch (Throwable thrown) {
            // Anything thrown, checked exceptions included, reaches the caller unchanged; the
            // throw keyword only satisfies the compiler, since rethrow never returns.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so no ClassCastException occurs here.
        throw (T) thrown;
    }
}
