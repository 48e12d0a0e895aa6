package com.prinevia.apprisk.cache;

import com.prinevia.zdetection.api.v1.apprisk.AppRisk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory cache of search and trending results, keyed by the query. The map is static, so every
 * AppRiskStore for the same query sees the same results for the life of the process.
 */
public class AppRiskStore {

    private static final Map<String, List<AppRisk>> storedRisks = new ConcurrentHashMap<>();

    private final String query;

    private AppRiskStore(String query) {
        this.query = query;
    }

    public static AppRiskStore forQuery(String query) {
        return new AppRiskStore(query);
    }

    /**
     * Returns null when nothing is stored for this query.
     */
    public List<AppRisk> load() {
        return storedRisks.get(query);
    }

    public void save(List<AppRisk> risks) {
        storedRisks.put(query, new ArrayList<>(risks));
    }
}
