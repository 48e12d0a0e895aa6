package com.prinevia.zdd.functions;

import com.prinevia.zdd.JsonRunnable;

import org.json.JSONArray;

/**
 * Adapts CryptoFunctions.md5Arguments to JsonRunnable; this is the runnable registered under 0x8e.
 */
class LRelayF implements JsonRunnable {
    private final CryptoFunctions T;

    public LRelayF(CryptoFunctions T) {
        this.T = T;
    }

    @Override
    public Object run(JSONArray args) throws Exception {
        return T.md5Arguments(args);
    }
}
