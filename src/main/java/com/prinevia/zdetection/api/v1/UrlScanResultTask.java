package com.prinevia.zdetection.api.v1;

import com.prinevia.zdetection.api.v1.siteinsight.UrlScanResultIF;

import java.util.List;

/**
 * Runnable that passes the scan result with its URL and threat lists to
 * ZDetection.notifyScanResult. The lists are raw, so element types are not checked here.
 */
@SuppressWarnings("rawtypes")
class UrlScanResultTask implements Runnable {

    private final UrlScanResultIF scanResult;
    private final List urls;
    private final List threats;

    public UrlScanResultTask(UrlScanResultIF scanResult, List urls, List threats) {
        this.scanResult = scanResult;
        this.urls = urls;
        this.threats = threats;
    }

    @Override
    public void run() {
        ZDetection.notifyScanResult(scanResult, urls, threats);
    }
}
