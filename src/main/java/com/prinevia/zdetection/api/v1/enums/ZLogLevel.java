package com.prinevia.zdetection.api.v1.enums;

/**
 * Level of a debug log entry, declared in rising severity: DebugLogger drops entries whose ordinal
 * is below the configured level, and stores the level by name().
 */
public enum ZLogLevel {
    DEBUG,
    WARNING
}
