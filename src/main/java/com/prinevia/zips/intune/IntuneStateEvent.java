/*
 * Wraps one IntuneState value in an immutable event, which IntuneTokenManager.setState posts on
 * the bus; toString gives a readable form for logs.
 */
package com.prinevia.zips.intune;

public class IntuneStateEvent {

    private IntuneState state;

    public enum IntuneState {
        IDLE,
        REQUESTING,
        COMPLETE,
        NOT_SUPPORTED,
        ERROR,
        CANCELLED,
        CHECK_HOMESERVICE
    }

    private IntuneStateEvent(IntuneState state) {
        this.state = state;
    }

    public static IntuneStateEvent of(IntuneState state) {
        return new IntuneStateEvent(state);
    }

    @Override
    public String toString() {
        return "InTuneStateEvent: state=" + state;
    }
}
