/*
 * Adapts JsonRunnable to the held DynamicDetectionFunctions, passing the array to handleZblbReport
 * and returning its result.
 */
package com.prinevia.zdetection.internal;

import com.prinevia.zdd.JsonRunnable;

import org.json.JSONArray;

class StatusCallback implements JsonRunnable {
    private final DynamicDetectionFunctions handler;

    public StatusCallback(DynamicDetectionFunctions handler) {
        this.handler = handler;
    }

    @Override
    public Object run(JSONArray arr) {
        try {
            return handler.handleZblbReport(arr);
        } catch (Throwable thrown) {
            // A checked exception from the handler leaves run unchanged through sneakyThrow, since
            // the signature of run declares none.
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows any throwable without declaring it. **/
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
