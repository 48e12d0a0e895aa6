package com.prinevia.zdd;

/**
 * Receives the forensic log lines of the rule engine (tag, message).
 */
public interface ZDDListener extends ResultCallback {
}
