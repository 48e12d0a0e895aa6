package com.prinevia.zdd.functions;

import com.prinevia.zdd.JsonRunnable;

import org.json.JSONArray;

/**
 * Adapts NetFunctions.runSendRequest to JsonRunnable; this is the runnable registered under 7.
 */
class RRelayD implements JsonRunnable {
    private final NetFunctions T;

    public RRelayD(NetFunctions T) {
        this.T = T;
    }

    @Override
    public Object run(JSONArray args) throws Exception {
        return T.runSendRequest(args);
    }
}
