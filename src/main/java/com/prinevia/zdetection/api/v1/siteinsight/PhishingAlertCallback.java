package com.prinevia.zdetection.api.v1.siteinsight;

/**
 * Told when a phishing URL was blocked.
 */
public interface PhishingAlertCallback {

    void onPhishingAlert(String url);
}
