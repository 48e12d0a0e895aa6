package com.prinevia.zips.billing;

/**
 * The billing manager of this build, which has no store billing (see UnsupportedBillingManager).
 */
public class BillingManagerImpl extends UnsupportedBillingManager {

}
