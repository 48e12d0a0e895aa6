package com.prinevia.zdeviceevents;

import java.util.concurrent.Callable;

/**
 * Wraps a blocking ZDeviceEvents.submitForResponseInternal call with fixed arguments so it can
 * run as a Callable.
 */
class ResponseCallable implements Callable {
    private final String data;
    private final ZDeviceEvents events;
    private final String type;

    public ResponseCallable(final ZDeviceEvents events, final String type, final String data) {
        this.events = events;
        this.type = type;
        this.data = data;
    }

    @Override
    public Object call() throws Exception {
        return events.submitForResponseInternal(type, data);
    }
}
