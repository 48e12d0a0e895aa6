/*
 * Holds the outcome of one rule run, filled from a JSON object by parseJson. An empty or absent
 * error counts as success.
 */
package com.prinevia.zdd;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RuleResult {
    boolean triggered;
    String triggerValue;
    int timeTaken;
    String error;
    String forensicJson;

    public String getError() {
        // A null error yields a fixed placeholder message instead of null.
        if (error != null) {
            String errorCopy = error;
            return errorCopy;
        } else {
            return "ZDDRuleResult Error";
        }
    }

    public void parseJson(String json) {
        JSONObject jObj;
        try {
            jObj = new JSONObject(json);

            // Every key is required: the getters throw on a missing key, which is rethrown
            // unchecked after the stack trace is printed, and fields parsed before the failure
            // stay set.
            triggered = jObj.getBoolean("triggered");
            triggerValue = jObj.getString("triggerValue");
            timeTaken = jObj.getInt("timeTaken");
            error = jObj.getString("error");
            forensicJson = jObj.getString("forensicJson");

        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    // Returns true when no error message is present.
    public boolean isSuccess() {
        boolean wasSuccess = false;
        // TextUtils.isEmpty treats both null and "" as empty, so a result that was never parsed
        // reports success.
        if (TextUtils.isEmpty(error)) {
            wasSuccess = true;
        } else {
            wasSuccess = false;
        }

        return wasSuccess;
    }

    public boolean isTriggered() {
        return triggered;
    }

    @Override
    public String toString() {
        final String s = "ZDDRuleResult{" +
                "triggered=" + triggered +
                ", triggerValue='" + triggerValue + '\'' +
                ", timeTaken=" + timeTaken +
                ", error='" + error + '\'' +
                ", forensicJson='" + forensicJson + '\'' +
                '}';
        return s;
    }
}
