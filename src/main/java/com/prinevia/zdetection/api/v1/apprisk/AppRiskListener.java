package com.prinevia.zdetection.api.v1.apprisk;

/**
 * Told when a new risk report arrives for an installed app.
 */
public interface AppRiskListener {

    void onReportAvailable(AppRisk appRisk);
}
