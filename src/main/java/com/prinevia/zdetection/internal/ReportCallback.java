/*
 * Adapts JsonRunnable to the held DynamicDetectionFunctions, passing each rule array to
 * handleShouldCollect and returning its result.
 */
package com.prinevia.zdetection.internal;

import com.prinevia.zdd.JsonRunnable;

import org.json.JSONArray;

class ReportCallback implements JsonRunnable {
    private final DynamicDetectionFunctions handler;

    public ReportCallback(DynamicDetectionFunctions handler) {
        this.handler = handler;
    }

    @Override
    public Object run(JSONArray rule) {
        try {
            return handler.handleShouldCollect(rule);
        } catch (Throwable thrown) {
            // Because run declares no checked exceptions, any throwable from the handler is
            // rethrown unchanged via sneakyThrow rather than wrapped.
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows any throwable without declaring it. **/
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
