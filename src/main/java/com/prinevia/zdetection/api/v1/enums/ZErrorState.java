package com.prinevia.zdetection.api.v1.enums;

/**
 * Why detection stopped or could not start, held by DetectionState.errorState.
 */
public enum ZErrorState {
    NO_ERROR,
    AUTH_FAILED,
    CONNECTION_ERROR,
    LICENSE_EXPIRED,
    LICENSE_INVALID,
    LICENSE_LIMIT_EXCEEDED,
    LOGGED_OUT,
    LOGIN_CANCELLED
}
