package com.prinevia.zdetection.internal;

import com.prinevia.zdd.ZDDListener;

/**
 * Forwards the rule engine's forensic log lines to {@link DynamicDetection#onRuleLog}
 */
enum CoreStaticForwarder implements ZDDListener {
    INSTANCE;

    @Override
    public void onResult(String ruleName, String message) {
        DynamicDetection.onRuleLog(ruleName, message);
    }
}
