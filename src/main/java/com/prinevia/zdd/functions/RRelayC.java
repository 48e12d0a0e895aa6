package com.prinevia.zdd.functions;

import com.prinevia.zdd.JsonRunnable;

import org.json.JSONArray;

/**
 * Adapts NetFunctions.runFetchCertificates to JsonRunnable; this is the runnable registered under 5.
 */
class RRelayC implements JsonRunnable {
    private final NetFunctions T;

    public RRelayC(NetFunctions T) {
        this.T = T;
    }

    @Override
    public Object run(JSONArray args) throws Exception {
        return T.runFetchCertificates(args);
    }
}
