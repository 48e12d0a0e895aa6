package com.prinevia.zdetection.internal;

import com.prinevia.zdd.JsonRunnable;

import org.json.JSONArray;

/**
 * Forwards json array calls of rule-engine function 81 to {@link DynamicDetectionFunctions#handleThreatSeverity}
 */
class JsonCallForwarderJ implements JsonRunnable {
    private final DynamicDetectionFunctions delegate;

    JsonCallForwarderJ(DynamicDetectionFunctions delegate) {
        this.delegate = delegate;
    }

    @Override
    public Object run(JSONArray array) throws Exception {
        return delegate.handleThreatSeverity(array);
    }
}
