package com.prinevia.zdetection.api.v1;

/**
 * Told on each change of the detection state.
 */
public interface DetectionStateCallback {

    void onStateChanged(DetectionState oldState, DetectionState newState);
}
