package com.prinevia.zdd.functions;

import com.prinevia.zdd.JsonRunnable;

import org.json.JSONArray;

/**
 * Adapts KnoxFunctions.runDumpAuditLog to JsonRunnable; this is the runnable registered under 31.
 */
class ORelay implements JsonRunnable {
    private final KnoxFunctions T;

    public ORelay(KnoxFunctions T) {
        this.T = T;
    }

    @Override
    public Object run(JSONArray args) throws Exception {
        return T.runDumpAuditLog(args);
    }
}
