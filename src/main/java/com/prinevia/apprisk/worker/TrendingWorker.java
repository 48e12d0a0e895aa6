/*
 * Fetches trending app risks for Android from the configured app-risk service and turns the JSON
 * array reply into AppRisk objects. Entries for apps installed on the device also get their
 * whitelist flag and device label. The query URL from buildQuery is the shared cache key:
 * loadCachedRisks reads AppRiskStore under it and storeRisks writes under it. Results are cached
 * and then handed to the result listener.
 */
package com.prinevia.apprisk.worker;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.apprisk.AppRiskImpl;
import com.prinevia.apprisk.cache.AppRiskStore;
import com.prinevia.zdetection.api.v1.apprisk.AppRisk;
import com.prinevia.zdetection.api.v1.apprisk.AppRiskQueryResult;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ApkUtil;
import com.prinevia.zdetection.utils.ZDetectionUrls;
import com.prinevia.zlog.ZLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class TrendingWorker extends AppRiskWorker {

    private final int count;
    private AppRiskQueryResult resultListener;

    public TrendingWorker(Context context, int count, AppRiskQueryResult resultListener) {
        super(context);
        this.count = count;
        this.resultListener = resultListener;
    }

    private static void log(String msg) {
        ZLog.i("TrendingWorker: " + msg);
    }

    @Override
    public String buildQuery() {
        // Stays empty when no APPRISK_URL is configured, so the cache key is then empty as well.
        String query = "";
        if(ZDetectionUrls.getUrl("APPRISK_URL").length() > 0) {
            // e.g.: <APPRISK_URL>trending?n=10&platform=ANDROID
            query = ZDetectionUrls.getUrl("APPRISK_URL").concat(
                    "trending?n=" + count +
                    "&platform=ANDROID");
        }

        return query;
    }

    @Override
    public List<AppRisk> loadCachedRisks() {
        List<AppRisk> cachedRisks;

        // Uses the same key that storeRisks saves under, so a cached load returns the last
        // non-empty trending list for this count.
        cachedRisks = AppRiskStore.forQuery(buildQuery()).load();

        return cachedRisks;
    }

    @Override
    public List<AppRisk> parseRisks(String content) {
        List<AppRisk> risks = new ArrayList<AppRisk>();

        try {
            // If the whole reply is not a JSON array, the outer catch leaves the list empty.
            JSONArray jsonArray = new JSONArray(content);
            for(int idx = 0; idx < jsonArray.length(); idx++) {
                // The inner catch skips only the one bad element, so the other entries are still
                // parsed.
                try {
                    AppRiskImpl appRisk = AppRiskImpl.fromJson(jsonArray.getJSONObject(idx));
                    // Apps that are not installed are still added, but keep only the values from
                    // the server.
                    if(ApkUtil.isPackageInstalled(appRisk.getPackageName())) {
                        appRisk.setWhitelisted(ZDetectionInternal.isAppWhiteListed(appRisk.getPackageName(), true));
                        String appLabel = ApkUtil.getApkLabel(appRisk.getPackageName());
                        // An empty device label keeps whatever label came from the server.
                        if(!TextUtils.isEmpty(appLabel)) {
                            appRisk.setAppLabel(appLabel);
                        }
                    }
                    risks.add(appRisk);
                } catch (JSONException je) {
                    log("\tException: " + je);
                }
            }
        } catch (JSONException e) {
            // not an array exception??? Lets inform
            log("\tNot an array result.");
        }
        log("\tparsed " + risks.size() + " results");
        return risks;
    }

    @Override
    public void storeRisks(List<AppRisk> filteredRisks) {
        // With no listener, nothing is cached or reported.
        if (resultListener != null) {
            log("\tCalling listener: " + filteredRisks.size());
            
            Boolean shouldStore = filteredRisks.size() > 0;
            if(shouldStore){
	            //We should only store non-empty results
	            AppRiskStore.forQuery(buildQuery()).save(filteredRisks);
            }
            
            // Called even for an empty list, which is not cached.
            resultListener.onResult(filteredRisks);
        }
    }
}
