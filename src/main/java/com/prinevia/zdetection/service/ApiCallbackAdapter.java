/*
 * Adapts a device-events callback to a phishing lookup: the reply string given to onCallback goes
 * to the task's handleLookupResponse along with the two strings and flag array captured at
 * construction.
 */
package com.prinevia.zdetection.service;

import com.prinevia.zdeviceevents.ZDeviceEventsCallback;

import org.json.JSONException;

class ApiCallbackAdapter implements ZDeviceEventsCallback {
    private final PhishingLookupTask target;
    private final String arg1;
    private final String arg2;
    /**
     * An array, so a flag the handler writes is visible to whoever created this adapter.
     */
    private final boolean[] arg3;

    public ApiCallbackAdapter(PhishingLookupTask target, String arg1, String arg2, boolean[] arg3) {
        this.target = target;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
    }

    @Override
    public void onCallback(String value) {
        try {
            target.handleLookupResponse(arg1, arg2, arg3, value);
        } catch (JSONException e) {
            // an unreadable reply leaves the flag unset, so the lookup counts as unanswered
        }
    }
}
