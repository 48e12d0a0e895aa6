package com.prinevia.zdetection.api.v1.siteinsight;

import java.util.List;

/**
 * Result of a URL scan: the URLs found safe and those found malicious, or the error of a scan
 * that could not run.
 */
public interface UrlScanResultIF {

    void onResult(List<String> safeUrls, List<String> threatUrls);

    void onError(Exception e);
}
