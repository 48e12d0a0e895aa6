package com.prinevia.zdd;

import com.prinevia.zdeviceevents.ZDeviceEventsCallback;

/**
 * Fills a RuleResult from the rule engine's JSON reply to a run-rule request.
 */
class ConfigCipher implements ZDeviceEventsCallback {
    private final RuleResult result;

    ConfigCipher(RuleResult result) {
        this.result = result;
    }

    @Override
    public void onCallback(String value) {
        result.parseJson(value);
    }
}
