package com.prinevia.zdetection.api.v1;

import android.os.Handler;

import com.prinevia.zdetection.api.v1.siteinsight.UrlScanResultIF;

import java.util.List;

/**
 * Runnable that passes the URLs, refresh flag, handler and scan result unchanged to
 * ZDetection.scanUrlsInBackground on whichever thread runs it.
 */
@SuppressWarnings("rawtypes")
class AppIdentity implements Runnable {

    private final List urls;
    private final boolean forceRefresh;
    private final Handler handler;
    private final UrlScanResultIF scanResult;

    public AppIdentity(List urls, boolean forceRefresh, Handler handler, UrlScanResultIF scanResult) {
        this.urls = urls;
        this.forceRefresh = forceRefresh;
        this.handler = handler;
        this.scanResult = scanResult;
    }

    @Override
    public void run() {
        ZDetection.scanUrlsInBackground(this.urls, this.forceRefresh, this.handler, this.scanResult);
    }
}
