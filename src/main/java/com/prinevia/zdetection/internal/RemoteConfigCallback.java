/*
 * Adapts JsonRunnable to the held DynamicDetectionFunctions by passing the array to trackActivity
 * and returning its result; exceptions pass out through run's throws clause.
 */
package com.prinevia.zdetection.internal;

import com.prinevia.zdd.JsonRunnable;

import org.json.JSONArray;

class RemoteConfigCallback implements JsonRunnable {
    private final DynamicDetectionFunctions handler;

    public RemoteConfigCallback(DynamicDetectionFunctions handler) {
        this.handler = handler;
    }

    @Override
    public Object run(JSONArray arr) throws Exception {
        return handler.trackActivity(arr);
    }
}
