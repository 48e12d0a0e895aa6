package com.prinevia;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON object with unchecked accessors, over org.json. Values put here may be strings, numbers,
 * booleans, {@link JsonObject} or {@link JsonArray}.
 */
public class JsonObject {

    final JSONObject json;

    public JsonObject() {
        json = new JSONObject();
    }

    /**
     * @throws IllegalArgumentException when the text is not a JSON object
     */
    public JsonObject(String text) {
        try {
            json = new JSONObject(text);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    JsonObject(JSONObject json) {
        this.json = json;
    }

    public void put(String name, Object value) {
        try {
            json.put(name, JsonArray.unwrap(value));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void putNumber(String name, double value) {
        put(name, value);
    }

    public void putNumber(String name, int value) {
        put(name, value);
    }

    public String getString(String name) {
        try {
            return json.getString(name);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public double getDouble(String name) {
        try {
            return json.getDouble(name);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String optString(String name, String fallback) {
        return json.optString(name, fallback);
    }

    /**
     * @throws IllegalArgumentException when there is no array under the name
     */
    public JsonArray getArray(String name) {
        try {
            return new JsonArray(json.getJSONArray(name));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * @return the array under the name, or null
     */
    public JsonArray optArray(String name) {
        JSONArray array = json.optJSONArray(name);
        return array == null ? null : new JsonArray(array);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
