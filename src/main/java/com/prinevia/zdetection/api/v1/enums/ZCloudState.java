package com.prinevia.zdetection.api.v1.enums;

/**
 * State of the connection to the cloud, held by DetectionState.cloudState and stored by name().
 */
public enum ZCloudState {
    NOT_RUNNING,
    AUTHENTICATING,
    RUNNING
}
