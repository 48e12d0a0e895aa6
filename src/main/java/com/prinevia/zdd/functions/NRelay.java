package com.prinevia.zdd.functions;

import com.prinevia.zdd.JsonRunnable;

import org.json.JSONArray;

/**
 * Adapts DeviceStateFunctions.isEncryptedResult to JsonRunnable; this is the runnable registered under 0x62.
 */
class NRelay implements JsonRunnable {
    private final DeviceStateFunctions T;

    public NRelay(DeviceStateFunctions T) {
        this.T = T;
    }

    @Override
    public Object run(JSONArray args) throws Exception {
        return T.isEncryptedResult(args);
    }
}
