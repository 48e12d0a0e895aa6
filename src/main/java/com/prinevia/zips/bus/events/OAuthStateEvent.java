/*
 * Event marking the stage of the OAuth flow, read back as a sticky event. getCurrentState asks the
 * bus for the held sticky OAuthStateEvent and returns its state. When none has been posted or it
 * was removed, getCurrentState returns IDLE, so callers always get a non-null stage.
 */
package com.prinevia.zips.bus.events;

import com.prinevia.zips.bus.BusHelper;

/**
 * Sent when the oauth process enters different stages
 */
public class OAuthStateEvent {

    public enum OAuthState {
        IDLE,
        REQUESTING,
        COMPLETE
    }

    private OAuthState state;

    private OAuthStateEvent(OAuthState state) {
        this.state = state;
    }

    public static OAuthStateEvent create(OAuthState state) {
        return new OAuthStateEvent(state);
    }

    public static OAuthState getCurrentState() {
        OAuthStateEvent sticky = BusHelper.getSticky(OAuthStateEvent.class);

        if (sticky != null) {
            return sticky.getState();
        }

        return OAuthState.IDLE;
    }

    public OAuthState getState() {
        return state;
    }

    @Override
    public String toString() {
        return "OAuthStateEvent: state=" + state;
    }
}
