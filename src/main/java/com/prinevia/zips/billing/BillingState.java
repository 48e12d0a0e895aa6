package com.prinevia.zips.billing;

/**
 * The value returned by BillingManager.getState(). UnsupportedBillingManager always reports
 * NOT_SUPPORTED, so code checking for subscription states must treat that value as having no
 * subscription and nothing to purchase.
 */
public enum BillingState {
    IDLE,              /* initial state of billing manager, no refresh has been called - not configured */
    SUBSCRIBED_BASIC,   /* received subscribed event and user has active subscription for basic product */
    SUBSCRIBED_PREMIUM, /* received subscribed event and user has active subscription for premium product */
    EXPIRED,           /* received purchased action and user has no active subscription */
    TRIAL,             /* when installed, trial period starts - in included in ZIPS version only */
    LOADING,           /* async activity in progress */
    INVALID,           /* generic error */
    NOT_SUPPORTED,     /* we are ZIPS version and we do not support subscriptions - we should not rely in this state */
    CANCELLING,         /* see dialog - we are transitioning to IDLE from EXPIRED */
    PURCHASING,          /* waiting for user to complete transaction */
    SHOW_INTRO, /*  introduce subscriptions, only optional */
    COULDNT_LOAD, /* Couldn't load the billing manager. */
    ACTIVATION_FAILED, /* failing to active / confirm the purchase .*/
    ACTIVATION_EXPIRED, /* failing because the purchase is associated with other account.*/

    DEACTIVATION_FAILED, /* failing to deactive / cancel the purchase .*/
    SUBSCRIBER_FAILED, /* failing to get the subscribers given the account id*/

}
