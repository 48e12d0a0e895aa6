package com.prinevia.dangerzone;

/**
 * Which points the danger zone server returns; toString() is the value sent as the "mode"
 * parameter and stored in the "filter_mode" preference.
 */
public enum DangerZoneFilterMode {
    PARANOID("paranoid");

    private final String text;

    DangerZoneFilterMode(String text) {
        this.text = text;
    }

    /**
     * A text that names no mode gives PARANOID, the default mode.
     */
    public static DangerZoneFilterMode fromString(String text) {
        for (DangerZoneFilterMode mode : values()) {
            if (mode.text.equalsIgnoreCase(text)) {
                return mode;
            }
        }
        return PARANOID;
    }

    @Override
    public String toString() {
        return text;
    }
}
