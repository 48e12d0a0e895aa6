package com.prinevia.zdd.functions;

import com.prinevia.zdd.JsonRunnable;

import org.json.JSONArray;

/**
 * Adapts KnoxFunctions.listCertificates to JsonRunnable; this is the runnable registered under 30.
 */
class ORelayK implements JsonRunnable {
    private final KnoxFunctions T;

    public ORelayK(KnoxFunctions T) {
        this.T = T;
    }

    @Override
    public Object run(JSONArray args) throws Exception {
        return T.listCertificates(args);
    }
}
