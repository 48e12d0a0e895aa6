/*
 * Immutable carrier for one of four locator states, which LocatorManager posts as sticky bus
 * events. fromState creates a new instance on every call, so events are never shared.
 */
package com.prinevia.zips.locator;

public class LocatorStateEvent {
    public enum LocatorState {
        NOT_SUPPORTED,
        IDLE,
        REQUESTING,
        COMPLETE
    }

    private LocatorState state;

    private LocatorStateEvent(LocatorState state) {
        this.state = state;
    }

    public static LocatorStateEvent fromState(LocatorState state) {
        return new LocatorStateEvent(state);
    }

    public LocatorState getState() {
        return state;
    }

    @Override
    public String toString() {
        return "LocatorStateEvent: state=" + this.state;
    }
}
