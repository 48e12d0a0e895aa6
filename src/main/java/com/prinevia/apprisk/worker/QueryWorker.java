/*
 * Runs a free-text app-risk search and delivers the list of matches. parseRisks keeps every array
 * entry that has a package name, refreshing the whitelist flag and label for packages installed on
 * the device. storeRisks saves the list in AppRiskStore under the query text before passing it to
 * the listener, and loadCachedRisks reads back from that same key. buildQuery puts the encoded
 * query and the result limit into the request URL, or returns an empty string when no app-risk URL
 * is configured.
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

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class QueryWorker extends AppRiskWorker {

    private String query;
    /**
     * May be null; storeRisks and notifyException check for it before calling.
     */
    private AppRiskQueryResult listener;
    /**
     * Only sent to the server as the n parameter; parseRisks does not cut the list to this size.
     */
    private final int resultLimit;

    public QueryWorker(Context context, String query, int resultLimit, AppRiskQueryResult listener) {
        super(context);
        this.resultLimit = resultLimit;
        this.query = query;
        this.listener = listener;
    }

    private static void log(final String logstr) {
        ZLog.i("QueryWorker: " + logstr);
    }

    @Override
    public List<AppRisk> parseRisks(String responseData) {

        List<AppRisk> ret = new ArrayList<>();
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(responseData);

        } catch (JSONException e) {
            log("\tNot an array result.");
        }

        for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
            try {
                // Unlike the lookup worker, all valid entries are kept, with no match on a single
                // package and no stop after the first.
                AppRiskImpl risk = AppRiskImpl.fromJson(jsonArray.getJSONObject(i));

                if (!risk.hasPackageName()) {
                    continue;
                }

                if (ApkUtil.isPackageInstalled(risk.getPackageName())) {

                    // Set white listed
                    risk.setWhitelisted(ZDetectionInternal.isAppWhiteListed(risk.getPackageName(), false));

                    // override label with names from our device.
                    String label = ApkUtil.getApkLabel(risk.getPackageName());
                    if (!TextUtils.isEmpty(label)) {
                        risk.setAppLabel(label);
                    }
                }

                ret.add(risk);


            } catch (JSONException ex) {
                // A bad element is only logged and skipped, so one broken entry does not lose the
                // rest.
                log("\tException: " + ex);
            }
        }

        log("\tparsed " + ret.size() + " results");
        return ret;
    }

    @Override
    public void storeRisks(List<AppRisk> risks) {
        log("onCompleted: " + risks.size());
        // The list is saved even when empty, and before the listener runs.
        AppRiskStore.forQuery(query).save(risks);

        if (listener != null) {
            log("\tCalling listener: " + risks.size());
            listener.onResult(risks);
        }
    }

    @Override
    void notifyException(Exception e) {
        if (listener != null) {
            listener.onException(e);
        }
    }

    @Override
    public List<AppRisk> loadCachedRisks() {
        return AppRiskStore.forQuery(query).load();
    }

    @Override
    public String buildQuery() {

        log("getQuery()");

        // The one-argument URLEncoder.encode uses the platform default charset, and spaces become
        // plus signs, so "photo editor" is sent as q=photo+editor.
        if (ZDetectionUrls.getUrl("APPRISK_URL").length() > 0)
            return ZDetectionUrls.getUrl("APPRISK_URL") + "apprisk?" +
                    "q=" + URLEncoder.encode(query) +
                    "&n=" + resultLimit +
                    "&platform=ANDROID";
        else
            return "";
    }
}
