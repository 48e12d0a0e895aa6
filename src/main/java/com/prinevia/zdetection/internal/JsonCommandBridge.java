package com.prinevia.zdetection.internal;

import com.prinevia.zdd.JsonRunnable;

import org.json.JSONArray;

/**
 * Forwards json array calls of rule-engine function 190 to {@link DynamicDetectionFunctions#handleBooleanConfig}
 */
class JsonCommandBridge implements JsonRunnable {
    private final DynamicDetectionFunctions delegate;

    JsonCommandBridge(DynamicDetectionFunctions delegate) {
        this.delegate = delegate;
    }

    @Override
    public Object run(JSONArray array) throws Exception {
        return delegate.handleBooleanConfig(array);
    }
}
