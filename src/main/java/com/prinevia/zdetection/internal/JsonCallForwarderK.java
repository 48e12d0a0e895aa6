package com.prinevia.zdetection.internal;

import com.prinevia.zdd.JsonRunnable;

import org.json.JSONArray;

/**
 * Forwards json array calls of rule-engine function 129 to {@link DynamicDetectionFunctions#handleNumber}
 */
class JsonCallForwarderK implements JsonRunnable {
    private final DynamicDetectionFunctions delegate;

    JsonCallForwarderK(DynamicDetectionFunctions delegate) {
        this.delegate = delegate;
    }

    @Override
    public Object run(JSONArray array) throws Exception {
        return delegate.handleNumber(array);
    }
}
