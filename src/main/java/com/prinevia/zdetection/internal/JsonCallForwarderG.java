package com.prinevia.zdetection.internal;

import com.prinevia.zdd.JsonRunnable;

import org.json.JSONArray;

/**
 * Forwards json array calls of rule-engine function 119 to {@link DynamicDetectionFunctions#handleAuthToken}
 */
class JsonCallForwarderG implements JsonRunnable {
    private final DynamicDetectionFunctions delegate;

    JsonCallForwarderG(DynamicDetectionFunctions delegate) {
        this.delegate = delegate;
    }

    @Override
    public Object run(JSONArray array) throws Exception {
        return delegate.handleAuthToken(array);
    }
}
