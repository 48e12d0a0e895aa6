/*
 * Fluent wrapper around org.json's JSONObject: a static put creates a builder holding one entry,
 * and each and adds another and returns the same builder, so
 * JSON.put("a",1).and("b",true).toString() yields an object with a=1 and b=true.
 */
package com.prinevia.zdeviceevents;

import org.json.JSONException;
import org.json.JSONObject;

public class JSON {
    /**
     * Each builder owns one JSONObject; asObj hands it out directly, so later and calls also
     * change an object a caller already holds.
     */
    private JSONObject js = new JSONObject();

    public static JSON put(String key, double value) {
        return new JSON().and(key, value);
    }

    public static JSON put(String key, int value) {
        return new JSON().and(key, value);
    }

    public static JSON put(String key, long value) {
        return new JSON().and(key, value);
    }

    public static JSON put(String key, Object value) {
        return new JSON().and(key, value);
    }

    public static JSON put(String key, boolean value) {
        return new JSON().and(key, value);
    }

    public JSON and(String key, double value) {
        try {
            // JSONObject rejects NaN and infinite doubles with JSONException; the exception is
            // swallowed, so that key is simply not added.
            js.put(key,value);
        } catch (JSONException e) {}
        return this;
    }

    public JSON and(String key, int value) {
        try {
            js.put(key,value);
        } catch (JSONException e) {}
        return this;
    }

    public JSON and(String key, long value) {
        try {
            js.put(key,value);
        } catch (JSONException e) {}
        return this;
    }

    public JSON and(String key,Object value) {
        try {
            // A null value makes JSONObject.put remove the key rather than store null.
            js.put(key,value);
        } catch (JSONException e) {}
        return this;
    }

    public JSON and(String key, boolean value) {
        try {
            js.put(key,value);
        } catch (JSONException e) {}
        return this;
    }

    public JSONObject asObj() {
        return js;
    }

    @Override
    public String toString() {
        return js.toString();
    }
}
