package com.prinevia.zdd.functions;

import com.prinevia.zdd.JsonRunnable;

import org.json.JSONArray;

/**
 * Adapts HandlerFunctions.getDemoVersion to JsonRunnable so ZDD can call it with JSON arguments.
 */
class HDelegate implements JsonRunnable {
    public HDelegate(HandlerFunctions T) {
        this.T = T;
    }

    @Override
    public Object run(JSONArray args) {
        try {
            return T.getDemoVersion(args);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }

    private final HandlerFunctions T;
}
