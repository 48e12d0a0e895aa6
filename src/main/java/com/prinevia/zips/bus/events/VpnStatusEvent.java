/*
 * Event carrying whether the VPN is now active. It is built through create, and the flag is read
 * through isActive.
 */
package com.prinevia.zips.bus.events;

/**
 * Sent when the VPN state changes
 */
public class VpnStatusEvent {

    private boolean active;

    private VpnStatusEvent(boolean active) {
        this.active = active;
    }

    public static VpnStatusEvent create(boolean active) {
        return new VpnStatusEvent(active);
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public String toString() {
        return "VpnStatusEvent: " + active;
    }
}
