package com.prinevia.zdetection.internal;

import com.prinevia.zdeviceevents.DeviceEventListener;
import com.prinevia.zdeviceevents.ZDeviceEventsCallback;

/**
 * Forwards device events to {@link DynamicDetection#onDownloadStartEvent}
 */
class DownloadStartForwarder implements DeviceEventListener {
    private final DynamicDetection detector;

    DownloadStartForwarder(DynamicDetection detector) {
        this.detector = detector;
    }

    /**
     * The topic, event JSON and callback are passed on unchanged. Any throwable is rethrown
     * unchanged.
     */
    @Override
    public void onEvent(String topic, String eventJson, ZDeviceEventsCallback callback) {
        try {
            detector.onDownloadStartEvent(topic, eventJson, callback);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows any throwable without declaring it. **/
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
