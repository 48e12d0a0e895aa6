package com.prinevia;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * JSON array with unchecked accessors, pair of {@link JsonObject}.
 */
public class JsonArray {

    final JSONArray json;

    public JsonArray() {
        json = new JSONArray();
    }

    JsonArray(JSONArray json) {
        this.json = json;
    }

    static Object unwrap(Object value) {
        if (value instanceof JsonObject) {
            return ((JsonObject) value).json;
        }
        if (value instanceof JsonArray) {
            return ((JsonArray) value).json;
        }
        return value;
    }

    public void put(Object value) {
        json.put(unwrap(value));
    }

    public int length() {
        return json.length();
    }

    public String getString(int index) {
        try {
            return json.getString(index);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public JsonObject getObject(int index) {
        try {
            return new JsonObject(json.getJSONObject(index));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
