package com.prinevia.zips.bus.events;

/**
 * Sent when the Wi-Fi connection or state changed.
 */
public class ConnectivityEvent {

    private ConnectivityEvent() {
    }

    public static ConnectivityEvent create() {
        return new ConnectivityEvent();
    }

    @Override
    public String toString() {
        return "ConnectivityEvent";
    }
}
