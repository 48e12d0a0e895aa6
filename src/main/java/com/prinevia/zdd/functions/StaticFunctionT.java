/*
 * Stateless JsonRunnable that hands each JSONArray straight to the static
 * ArrayFunctions.handleArray and returns its result. INSTANCE gives callers one shared object to
 * use.
 */
package com.prinevia.zdd.functions;

import com.prinevia.zdd.JsonRunnable;

import org.json.JSONArray;

class StaticFunctionT implements JsonRunnable {
    public static final StaticFunctionT INSTANCE = new StaticFunctionT();

    public StaticFunctionT() {}

    @Override
    public Object run(JSONArray data) {
        return ArrayFunctions.handleArray(data);
    }
}
