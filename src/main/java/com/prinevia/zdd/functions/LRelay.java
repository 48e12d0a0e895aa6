package com.prinevia.zdd.functions;

import com.prinevia.zdd.JsonRunnable;

import org.json.JSONArray;

/**
 * Adapts CryptoFunctions.parseCertificateArgs to JsonRunnable; this is the runnable registered under 0x8f.
 */
class LRelay implements JsonRunnable {
    private final CryptoFunctions T;

    public LRelay(CryptoFunctions T) {
        this.T = T;
    }

    @Override
    public Object run(JSONArray args) throws Exception {
        return T.parseCertificateArgs(args);
    }
}
