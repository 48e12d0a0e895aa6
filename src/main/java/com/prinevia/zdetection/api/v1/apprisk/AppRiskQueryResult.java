package com.prinevia.zdetection.api.v1.apprisk;

import java.util.List;

/**
 * Result of a search or trending query: the matching risk reports.
 */
public interface AppRiskQueryResult {

    void onResult(List<AppRisk> risks);

    void onException(Exception e);
}
