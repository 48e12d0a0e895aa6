package com.prinevia.zdetection.api.v1.apprisk;

/**
 * Risk band of an app's privacy or security score, declared from lowest to highest: callers take
 * the overall level as the highest ordinal.
 */
public enum AppRiskLevel {
    UNKNOWN,
    TRUSTED,
    LOW,
    MEDIUM,
    HIGH
}
