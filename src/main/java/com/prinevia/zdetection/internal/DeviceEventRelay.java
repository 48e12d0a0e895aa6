/*
 * Adapts DeviceEventListener to DynamicDetection, passing each event's threat id, details and
 * callback unchanged to onThreatEvent.
 */
package com.prinevia.zdetection.internal;

import com.prinevia.zdeviceevents.DeviceEventListener;
import com.prinevia.zdeviceevents.ZDeviceEventsCallback;

/** Forwards device events to {@link DynamicDetection}. **/
class DeviceEventRelay implements DeviceEventListener {
    private final DynamicDetection detector;

    public DeviceEventRelay(DynamicDetection dynamicDetection) {
        this.detector = dynamicDetection;
    }

    @Override
    public void onEvent(String threatId, String threatDetails, ZDeviceEventsCallback eventsCallback) {
        try {
            this.detector.onThreatEvent(threatId, threatDetails, eventsCallback);
        } catch (Throwable thrown) {
            // Any throwable from onThreatEvent, checked or not, is rethrown unwrapped: the cast in
            // sneakyThrow hides it from checked-exception rules, and sneakyThrow never returns
            // normally.
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows any throwable without declaring it. **/
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
