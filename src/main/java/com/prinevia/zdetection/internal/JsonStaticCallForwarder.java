package com.prinevia.zdetection.internal;

import com.prinevia.zdd.JsonRunnable;

import org.json.JSONArray;

/**
 * Forwards json array calls of rule-engine function 194 to {@link DynamicDetectionFunctions#handleThreatSummary}
 */
class JsonStaticCallForwarder implements JsonRunnable {
    private final DynamicDetectionFunctions delegate;

    JsonStaticCallForwarder(DynamicDetectionFunctions delegate) {
        this.delegate = delegate;
    }

    @Override
    public Object run(JSONArray array) throws Exception {
        return delegate.handleThreatSummary(array);
    }
}
