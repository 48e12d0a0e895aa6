package com.prinevia.zdd.functions;

import com.prinevia.zdd.JsonRunnable;

import org.json.JSONArray;

/**
 * Adapts KnoxFunctions.handleRules to JsonRunnable; this is the runnable registered under 29.
 */
class KnoxFunctionRelay implements JsonRunnable {
    private final KnoxFunctions T;

    public KnoxFunctionRelay(KnoxFunctions T) {
        this.T = T;
    }

    @Override
    public Object run(JSONArray args) throws Exception {
        return T.handleRules(args);
    }
}
