package com.prinevia.zdd.functions;

import com.prinevia.zdd.JsonRunnable;

import org.json.JSONArray;

/**
 * Adapts CryptoFunctions.decryptFile to JsonRunnable so ZDD can call it with a JSON argument array.
 */
class UDelegate implements JsonRunnable {
    public UDelegate(CryptoFunctions T) {
        this.T = T;
    }

    @Override
    public Object run(JSONArray args) {
        try {
            return T.decryptFile(args);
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
