/*
 * Event carrying whether the danger zone feature is now enabled. It is built through create, and
 * the flag can only be read back through isEnabled after that.
 */
package com.prinevia.zips.bus.events;

/**
 * Sent when the danger zone state changes.
 */
public class DangerZoneStateEvent {

    private boolean enabled;

    private DangerZoneStateEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public static DangerZoneStateEvent create(boolean enabled) {
        return new DangerZoneStateEvent(enabled);
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        return "DangerZoneStateEvent: enabled=" + enabled;
    }
}
