/*
 * Event holding both the new and the previous DetectionState, so subscribers can compare the
 * transition. create takes the new state first and the old state second, so swapping the arguments
 * would silently invert the change. toString shows only the new state.
 */
package com.prinevia.zips.bus.events;

import com.prinevia.zdetection.api.v1.DetectionState;

/**
 * Sent when the detection state changes
 */
public class DetectionStateChangedEvent {

    private DetectionState newState;
    private DetectionState oldState;

    private DetectionStateChangedEvent(DetectionState newState, DetectionState oldState) {
        this.newState = newState;
        this.oldState = oldState;
    }

    public static DetectionStateChangedEvent create(DetectionState newState, DetectionState oldState) {
        return new DetectionStateChangedEvent(newState, oldState);
    }

    public DetectionState getNewState() {
        return newState;
    }

    public DetectionState getOldState() {
        return oldState;
    }

    @Override
    public String toString() {
        return "DetectionStateChangedEvent: newState=" + newState;
    }
}
