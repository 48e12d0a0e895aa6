/*
 * Adapts a DynamicDetectionFunctions instance to JsonRunnable by passing it and the array to the
 * static runArray.
 */
package com.prinevia.zdetection.internal;

import com.prinevia.zdd.JsonRunnable;
import org.json.JSONArray;

/**
 * Forwards json array calls to {@link DynamicDetectionFunctions#runArray}
 */
class JsonRunForwarder implements JsonRunnable {
    private final DynamicDetectionFunctions delegate;

    public JsonRunForwarder(DynamicDetectionFunctions delegate) {
        this.delegate = delegate;
    }

    @Override
    public Object run(JSONArray array) {
        // Unlike the sibling adapters, nothing is caught here, so exceptions from runArray
        // propagate directly.
        return DynamicDetectionFunctions.runArray(delegate, array);
    }
}
