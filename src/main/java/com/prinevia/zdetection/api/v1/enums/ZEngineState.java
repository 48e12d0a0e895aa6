package com.prinevia.zdetection.api.v1.enums;

/**
 * State of the native detection engine, held by DetectionState.engineState and stored by name().
 */
public enum ZEngineState {
    NOT_DETECTING,
    UPDATING,
    DETECTING
}
