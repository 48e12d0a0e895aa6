package com.prinevia.zdetection.api.v1.apprisk;

/**
 * Result of a lookup of one package's risk report.
 */
public interface AppRiskLookupResult {

    void onResult(AppRisk appRisk);

    void onException(Exception e);
}
