package com.prinevia.zdd.functions;

import com.prinevia.zdd.JsonRunnable;

import org.json.JSONArray;

/**
 * Adapts CryptoFunctions.sha256Arguments to JsonRunnable; this is the runnable registered under
 * 0x23.
 */
class LDelegate implements JsonRunnable {
    public LDelegate(CryptoFunctions T) {
        this.T = T;
    }

    @Override
    public Object run(JSONArray args) {
        try {
            return T.sha256Arguments(args);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }

    private final CryptoFunctions T;
}
