/*
 * A task run on a JSON array of arguments, returning any object.
 */
package com.prinevia.zdd;

import org.json.JSONArray;

public interface JsonRunnable {
    Object run(JSONArray args) throws Exception;
}
