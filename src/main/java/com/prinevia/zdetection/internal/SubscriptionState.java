package com.prinevia.zdetection.internal;

/**
 * Subscription state sent by the console (COMMAND_UPDATE_SUBSCRIPTION_STATE) and passed on to the
 * SubscriptionChangedCallbacks.
 */
public enum SubscriptionState {
    SUBSCRIBED,
    TRIAL
}
