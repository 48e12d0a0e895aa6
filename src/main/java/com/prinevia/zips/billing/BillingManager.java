package com.prinevia.zips.billing;

/**
 * Subscription management. The subclass answers the store queries; the members with a body
 * give the answers of a build without a subscription: not configured, nothing subscribed,
 * nothing to buy, upgrade or cancel.
 */
public abstract class BillingManager {

    public abstract void refresh();

    public abstract BillingState getState();

    public abstract String getProductId();

    public abstract boolean isSubscribed();

    public abstract boolean canPurchase();

    public abstract void onResume();

    public abstract void onPause();

    public abstract boolean isRestorable();

    public abstract void restore();

    public BillingState getBillingState() {
        return getState();
    }

    public boolean hasSubscription() {
        return isSubscribed();
    }

    public boolean isConfigured() {
        return false;
    }

    public boolean isEnabled() {
        return false;
    }

    public boolean isActivated() {
        return false;
    }

    public boolean isUpgradeAvailable() {
        return false;
    }

    public boolean isCancellable() {
        return false;
    }

    public boolean requiresMobileData() {
        return false;
    }

    /**
     * The account the subscription is registered to; none without a subscription.
     */
    public String getLogin() {
        return "";
    }

    public void loadSubscription() {
        refresh();
    }

    public void login() {
        // no subscription to log in with
    }

    public void cancel(boolean immediately) {
        // no subscription to cancel
    }

    public void reset() {
        // no purchase flow to reset
    }

    public void clearState() {
        // no stored subscription state
    }
}
