package com.prinevia.zdetection.internal;

import com.prinevia.zdd.JsonRunnable;

import org.json.JSONArray;

/**
 * Forwards json array calls of rule-engine function 148 to {@link DynamicDetectionFunctions#handlePublicKeyHashes}
 */
class JsonCallForwarderO implements JsonRunnable {
    private final DynamicDetectionFunctions delegate;

    JsonCallForwarderO(DynamicDetectionFunctions delegate) {
        this.delegate = delegate;
    }

    @Override
    public Object run(JSONArray array) throws Exception {
        return delegate.handlePublicKeyHashes(array);
    }
}
