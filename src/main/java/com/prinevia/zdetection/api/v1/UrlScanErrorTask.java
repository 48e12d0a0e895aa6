package com.prinevia.zdetection.api.v1;

import com.prinevia.zdd.RuleResult;
import com.prinevia.zdetection.api.v1.siteinsight.UrlScanResultIF;

/**
 * Runnable that passes the scan result and rule listener to ZDetection.notifyScanError on
 * whichever thread runs it.
 */
class UrlScanErrorTask implements Runnable {

    private final UrlScanResultIF scanResult;
    private final RuleResult listener;

    public UrlScanErrorTask(UrlScanResultIF scanResult, RuleResult listener) {
        this.scanResult = scanResult;
        this.listener = listener;
    }

    @Override
    public void run() {
        ZDetection.notifyScanError(scanResult, listener);
    }

}
