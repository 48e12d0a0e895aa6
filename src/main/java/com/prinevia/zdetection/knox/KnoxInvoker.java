package com.prinevia.zdetection.knox;

import com.prinevia.zdd.JsonRunnable;

import org.json.JSONArray;

/**
 * Exposes KnoxWrapper.readFileContents as a JsonRunnable, passing the JSON parameters through
 * unchanged.
 */
class KnoxInvoker implements JsonRunnable{

    public static final KnoxInvoker INSTANCE = new KnoxInvoker();

    public KnoxInvoker() {}

    @Override
    public Object run(JSONArray params) {
        return KnoxWrapper.readFileContents(params);
    }
}
