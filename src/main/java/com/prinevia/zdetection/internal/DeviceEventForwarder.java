/*
 * Adapts DeviceEventListener to DynamicDetection by passing each event's setting, value and
 * callback unchanged to onThreatMitigatedEvent.
 */
package com.prinevia.zdetection.internal;

import com.prinevia.zdeviceevents.DeviceEventListener;
import com.prinevia.zdeviceevents.ZDeviceEventsCallback;

/** Forwards device events to {@link DynamicDetection}. **/
class DeviceEventForwarder implements DeviceEventListener {
    private final DynamicDetection detector;

    public DeviceEventForwarder(DynamicDetection dynamicDetection) {
        this.detector = dynamicDetection;
    }

    @Override
    public void onEvent(String setting, String value, ZDeviceEventsCallback eventsCallback) {
        try {
            this.detector.onThreatMitigatedEvent(setting, value, eventsCallback);
        } catch (Throwable thrown) {
            // The cast in sneakyThrow to an inferred unchecked T lets even a checked exception
            // leave onEvent unwrapped; sneakyThrow never returns, so the leading throw only
            // satisfies Java's flow rules.
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows any throwable without declaring it. **/
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
