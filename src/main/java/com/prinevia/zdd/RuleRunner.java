/*
 * Asks the device-events service to run or cancel a named rule by submitting a JSON request keyed
 * by "internalName" to fixed event names. Running returns the same RuleResult object that was
 * handed, wrapped in a ConfigCipher, to submitForResponse as its response handler. Both run
 * methods refuse to run on the main thread.
 */
package com.prinevia.zdd;

import android.os.Looper;

import com.prinevia.zdeviceevents.JSON;
import com.prinevia.zdeviceevents.ZDeviceEvents;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class RuleRunner {
    public static void cancelRule(String ruleName) {
        String req =
                JSON.put("internalName", ruleName)
                        .toString();

        // Cancel is fire-and-forget, because submit gets no response handler.
        ZDeviceEvents.getInstance().submit(RUN_RULE_CANCEL_EVENT, req);
    }

    private static final String RUN_RULE_EVENT = "com.prinevia.dd.runRule";
    private static final String RUN_RULE_CANCEL_EVENT = "com.prinevia.dd.cancelRule";

    public static RuleResult startRule(String ruleName, JSONObject inputJson) {
        // Compares thread identity with the main looper's thread, and only callers off the main
        // thread proceed.
        if (!Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
            try {
                RuleResult rr = new RuleResult();
                final JSON json = JSON.put("internalName", ruleName);
                Iterator<String> iter = inputJson.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    // Each top-level input entry is added beside internalName in the request.
                    json.and(key, inputJson.get(key));
                }
                ZDeviceEvents.getInstance().submitForResponse(RUN_RULE_EVENT, json.toString(), new ConfigCipher(rr));
                return rr;
            } catch (JSONException e) {
                // A JSONException from reading inputJson is rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
        throw new RuntimeException("Calling runRuleBlocking on main thread!");
    }

    public static RuleResult runRuleBlocking(String ruleName) {
        if (Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
            throw new RuntimeException("Calling runRuleBlocking on main thread!");
        }
        RuleResult rr = new RuleResult();
        final String json = JSON.put("internalName", ruleName).toString();
        ZDeviceEvents.getInstance().submitForResponse(RUN_RULE_EVENT, json, new ConfigCipher(rr));
        return rr;
    }
    
}
