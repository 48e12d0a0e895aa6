package com.prinevia.zdetection.api.v1.apprisk;

import java.util.List;
import java.util.concurrent.Future;

/**
 * App risk reports: lookups by package, searches, trending apps and the overall risk level of the
 * installed apps.
 */
public interface AppRisks {

    void addListener(AppRiskListener listener);

    AppRiskLevel getOverallRiskLevel();

    Future<List<AppRisk>> lookup(String packageName, AppRiskLookupResult result);

    Future<List<AppRisk>> query(String packageName, AppRiskQueryResult result);

    Future<?> queryTrending(AppRiskQueryResult result);

    void removeListener(AppRiskListener listener);
}
