package com.prinevia.zdetection.internal;

import com.prinevia.zdd.JsonRunnable;

import org.json.JSONArray;

/**
 * Forwards json array calls of rule-engine function 146 to {@link DynamicDetectionFunctions#handleNetworkWhitelist}
 */
class JsonCallForwarderP implements JsonRunnable {
    private final DynamicDetectionFunctions delegate;

    JsonCallForwarderP(DynamicDetectionFunctions delegate) {
        this.delegate = delegate;
    }

    @Override
    public Object run(JSONArray array) throws Exception {
        return delegate.handleNetworkWhitelist(array);
    }
}
