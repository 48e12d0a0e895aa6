package com.prinevia.zdd.functions;

import com.prinevia.zdd.JsonRunnable;

import org.json.JSONArray;

/**
 * Adapts NetFunctions.runUdpPortOpen to JsonRunnable; this is the runnable registered under 166.
 */
class UdpPortFunction implements JsonRunnable {
    private final NetFunctions T;

    public UdpPortFunction(NetFunctions T) {
        this.T = T;
    }

    @Override
    public Object run(JSONArray args) throws Exception {
        return T.runUdpPortOpen(args);
    }
}
