package com.prinevia.zdetection.api.v1.enums;

/**
 * Severity of a threat. Declared from lowest to highest: callers compare ordinals to find the
 * most severe threat, and the ordinal is what is reported to AirWatch.
 */
public enum ThreatSeverity {
    HIDDEN,
    LOW,
    IMPORTANT,
    CRITICAL
}
