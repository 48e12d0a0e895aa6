/*
 * Carries an on or off state as 1 or 0. Only createOn and createOff can build one, and isOff is
 * true exactly for the 0 form.
 */
package com.prinevia.zips.bus.events;

/**
 * Set the state for a toggle or switch
 */
public class ToggleEvent {

    private final int state;

    private ToggleEvent(int state) {
        this.state = state;
    }

    public static ToggleEvent createOn() {
        return new ToggleEvent(1);
    }

    public static ToggleEvent createOff() {
        return new ToggleEvent(0);
    }

    public boolean isOff() {
        return state == 0;
    }
}
