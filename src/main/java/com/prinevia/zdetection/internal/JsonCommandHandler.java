package com.prinevia.zdetection.internal;

import com.prinevia.zdd.JsonRunnable;

import org.json.JSONArray;

/**
 * Forwards json array calls of rule-engine function 80 to {@link DynamicDetectionFunctions#queryThreatFlag}
 */
class JsonCommandHandler implements JsonRunnable {
    private final DynamicDetectionFunctions delegate;

    JsonCommandHandler(DynamicDetectionFunctions delegate) {
        this.delegate = delegate;
    }

    @Override
    public Object run(JSONArray array) throws Exception {
        return delegate.queryThreatFlag(array);
    }
}
