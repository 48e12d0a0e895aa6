package com.prinevia.zdd.functions;

import com.prinevia.zdd.JsonRunnable;

import org.json.JSONArray;

/**
 * Adapts NetFunctions.runHttpFetch to JsonRunnable; this is the runnable registered under 160.
 */
class RRelay implements JsonRunnable {
    private final NetFunctions T;

    public RRelay(NetFunctions T) {
        this.T = T;
    }

    @Override
    public Object run(JSONArray args) throws Exception {
        return T.runHttpFetch(args);
    }
}
