/*
 * Event for a forced logout. killApp is declared true, but the constructor always overwrites it,
 * so the flag is whatever create received.
 */
package com.prinevia.zips.bus.events;

/**
 * Sent when the user is forcibly logged out.
 */
public class ForcedLogoutEvent {
    private boolean killApp = true;

    private ForcedLogoutEvent(boolean killApp) {
        this.killApp = killApp;
    }

    public static ForcedLogoutEvent create(boolean killApp) {
        return new ForcedLogoutEvent(killApp);
    }

    public boolean isKillApp() {
        return killApp;
    }

    @Override
    public String toString() {
        return "ForcedLogoutEvent: killApp=" + killApp;
    }
}
