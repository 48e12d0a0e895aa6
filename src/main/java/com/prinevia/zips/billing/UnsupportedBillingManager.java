/*
 * Billing manager for builds without subscriptions. The state is always NOT_SUPPORTED, and nothing
 * is subscribed, purchasable or restorable. The product id is empty, and the refresh, lifecycle
 * and restore calls do nothing.
 */
package com.prinevia.zips.billing;

/**
  ZIPS version that does not support billing.
 */
public class UnsupportedBillingManager extends BillingManager {
    @Override
    public void refresh() {
     // no implementation
    }

    @Override
     public BillingState getState() {
        return BillingState.NOT_SUPPORTED;
    }

    @Override
    public String getProductId() {
        return "";
    }

    @Override
    public boolean isSubscribed() {
        return false;
    }

    @Override
    public boolean canPurchase() {
        return false;
    }

    @Override
    public void onResume() {
        // no implementation
    }

    @Override
    public void onPause() {
        // no implementation
    }

    @Override
    public boolean isRestorable() {
        return false;
    }

    @Override
    public void restore() {
        // no implementation
    }
}
