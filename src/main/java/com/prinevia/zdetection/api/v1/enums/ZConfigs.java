package com.prinevia.zdetection.api.v1.enums;

/**
 * Keys of the settings table (db.model.ZConfig). The text key is the value stored in the table's
 * key column and the last path segment of a settings uri.
 */
public enum ZConfigs {
    DETECTION_ENGINE_STATE("detection_engine_state"),
    DETECTION_MODIFIED_FROM("detection_modified_from"),
    LOCAL_EVENT_DETAIL("local_event_detail"),
    LOCAL_EVENT_SEVERITY("local_event_severity"),
    REMOTE_EVENT_SEVERITY("remote_event_severity"),
    POLLING_INTERVAL("polling_interval");

    private final String textKey;

    ZConfigs(String textKey) {
        this.textKey = textKey;
    }

    public String getTextKey() {
        return textKey;
    }
}
