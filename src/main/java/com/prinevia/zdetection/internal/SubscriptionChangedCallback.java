package com.prinevia.zdetection.internal;

/**
 * Told when the console changes the subscription state.
 */
public interface SubscriptionChangedCallback {

    void onSubscriptionStateChange(SubscriptionState state);
}
