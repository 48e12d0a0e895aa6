package com.prinevia.zdetection.internal;

import com.prinevia.zdd.JsonRunnable;

import org.json.JSONArray;

/**
 * Forwards json array calls of rule-engine function 128 to {@link DynamicDetectionFunctions#handleConfigString}
 */
class JsonCallForwarderL implements JsonRunnable {
    private final DynamicDetectionFunctions delegate;

    JsonCallForwarderL(DynamicDetectionFunctions delegate) {
        this.delegate = delegate;
    }

    @Override
    public Object run(JSONArray array) throws Exception {
        return delegate.handleConfigString(array);
    }
}
