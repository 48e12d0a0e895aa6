/*
 * Lets a DynamicDetectionFunctions instance serve as a JsonRunnable, returning handleConfigValue's
 * result for the given array as is.
 */
package com.prinevia.zdetection.internal;

import com.prinevia.zdd.JsonRunnable;
import org.json.JSONArray;

/**
 *  Forwards json array calls to {@link DynamicDetectionFunctions#handleConfigValue}
 */
class JsonRunDelegate implements JsonRunnable {
    private final DynamicDetectionFunctions delegate;

    public JsonRunDelegate(DynamicDetectionFunctions delegate) {
        this.delegate = delegate;
    }

    @Override
    public Object run(JSONArray array) {
        try {
            return delegate.handleConfigValue(array);
        } catch (Throwable thrown) {
            // Any throwable, checked ones included, escapes unchanged through rethrow, whose
            // erased cast never fails and which never returns.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
