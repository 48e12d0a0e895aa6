package com.prinevia.zdeviceevents;

/**
 * Entry point for exchanging events: fire-and-forget submits, a submit whose result arrives
 * through a callback, and per-type listeners that are removed again through the handle listen
 * returns.
 */
public interface DeviceEventsApi {

    /**
     * Submit an event without additional data.
     * @param type the type of event to submit
     */
    void submit(final String type);

    /**
     * Submit an event with additional data.
     * @param type the type of the event to submit
     * @param data additional data to submit with the event
     */
    void submit(final String type, final String data);

    /**
     * Submit an event with additional data and receive a response.
     * @param type the type of event to submit
     * @param data additional data to submit with the event
     * @param callback the callback to be fired with the result
     */
    void submitForResponse(final String type, final String data, final ZDeviceEventsCallback callback);

    /**
     * Listen for a particular event.
     * @param type the event type to listen for
     * @param listener the listener to receive events
     * @return a handle for stopping listening
     */
    ListenerHandle listen(final String type, final DeviceEventListener listener);

    /**
     * Unlisten for a particular event.
     * @param handle the listener which needs to be stopped
     */
    void unlisten(final ListenerHandle handle);
}
