package com.prinevia.zdd.functions;

import com.prinevia.zdd.JsonRunnable;

import org.json.JSONArray;

/**
 * Adapts AppInventoryFunctions.getPackagesData to JsonRunnable so ZDD can call it with JSON
 * arguments.
 */
class VDelegate implements JsonRunnable {
    public VDelegate(AppInventoryFunctions T) {
        this.T = T;
    }

    @Override
    public Object run(JSONArray args) {
        try {
            return T.getPackagesData(args);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }

    private final AppInventoryFunctions T;
}
