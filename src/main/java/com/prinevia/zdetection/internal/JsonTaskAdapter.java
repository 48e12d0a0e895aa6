package com.prinevia.zdetection.internal;

import com.prinevia.zdd.JsonRunnable;

import org.json.JSONArray;

/**
 * Forwards json array calls of rule-engine function 82 to {@link DynamicDetectionFunctions#handlePhishingStep}
 */
class JsonTaskAdapter implements JsonRunnable {
    private final DynamicDetectionFunctions delegate;

    JsonTaskAdapter(DynamicDetectionFunctions delegate) {
        this.delegate = delegate;
    }

    @Override
    public Object run(JSONArray array) throws Exception {
        return delegate.handlePhishingStep(array);
    }
}
