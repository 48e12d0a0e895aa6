/*
 * Resolves the risk record for one package. parseRisks keeps only the first entry of the response
 * array whose package name matches, refreshing its whitelist flag and label from the device when
 * the package is installed; if none matches and the package is installed, it builds a local
 * default record instead. storeRisks caches one record per package in LookupCache and hands that
 * same record to every pending callback, and loadCachedRisks reads back from that cache.
 * buildQuery returns an empty string unless remote scanning is allowed and an app-risk URL is
 * configured.
 */
package com.prinevia.apprisk.worker;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.apprisk.AppRiskImpl;
import com.prinevia.apprisk.cache.LookupCache;
import com.prinevia.zdetection.api.v1.apprisk.AppRisk;
import com.prinevia.zdetection.api.v1.apprisk.AppRiskLookupResult;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ApkUtil;
import com.prinevia.zdetection.utils.ZDetectionUrls;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zlog.ZLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class LookupWorker extends AppRiskWorker {

    private String packageName;
    /**
     * Filled by addAll in the constructor, so later changes to the caller's list are not seen
     * here; a null list makes addAll throw.
     */
    private List<AppRiskLookupResult> pendingLookups = new ArrayList<>();

    public LookupWorker(Context context, String packageName, List<AppRiskLookupResult> callbacks) {
        super(context);

        this.packageName = packageName;
        this.pendingLookups.addAll(callbacks);
    }

    private static void log(final String logstr) {
        ZLog.i("LookupWorker: " + logstr);
    }

    @Override
    public List<AppRisk> parseRisks(String responseData) {

        log("parse (" + packageName + "): " + responseData);

        List<AppRisk> risks = new ArrayList<>();
        JSONArray jsonArray = null;
        try {
            // On a malformed response jsonArray stays null and the loop below is skipped, so the
            // result can only come from the installed-app fallback.
            jsonArray = new JSONArray(responseData);

        } catch (JSONException e) {
            log("\tNot an array result.");
        }

        for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
            try {
                AppRiskImpl risk = AppRiskImpl.fromJson(jsonArray.getJSONObject(i));

                if (!risk.hasPackageName()) {
                    continue;
                }

                // TextUtils.equals also treats two nulls as equal; entries for other packages are
                // skipped, not returned.
                if (!TextUtils.equals(risk.getPackageName(), packageName)) {
                    continue;
                }

                if (ApkUtil.isPackageInstalled(packageName)) {

                    // Set white listed
                    risk.setWhitelisted(ZDetectionInternal.isAppWhiteListed(packageName, false));

                    // override label with names from our device.
                    String label = ApkUtil.getApkLabel(packageName);
                    if (!TextUtils.isEmpty(label)) {
                        risk.setAppLabel(label);
                    }

                    // The scan date is recorded only when a matching entry is found for an
                    // installed package.
                    ZipsStatistics.setStat("STAT_APPRISK_SCAN_DATE", System.currentTimeMillis());
                }

                risks.add(risk);
                // only the first matching result is used
                break;

            } catch (JSONException ex) {
                // A bad element is only logged; the loop moves on to the next entry.
                log("\tException: " + ex);
            }
        }

        // Reached with an empty list when nothing matched or parsing failed; a package that is not
        // installed yields an empty list.
        if (risks.size() == 0 && ApkUtil.isPackageInstalled(packageName)) {
            // no matching result: fall back to a default result for the installed app
            AppRiskImpl risk = AppRiskImpl.fromJson(AppRiskImpl.buildJson(
                    packageName,
                    ApkUtil.getApkLabel(packageName),
                    ApkUtil.getDeveloperName(ZDetectionInternal.getAppContext(), packageName),
                    ZDetectionInternal.isAppWhiteListed(packageName, false)));

            // A built record without a package name is dropped, leaving the list empty.
            if (risk.hasPackageName()) {
                risks.add(risk);
            }
        }

        return risks;
    }

    @Override
    void notifyException(Exception e) {
        for (AppRiskLookupResult l : pendingLookups) {
            l.onException(e);
        }
    }

    @Override
    public void storeRisks(List<AppRisk> risks) {

        AppRisk risk = null;

        log("onCompleted: " + risks.size());

        // Only the first element is used, which matches parseRisks returning at most one.
        if (risks.size() >= 1) {
            risk = risks.get(0);
            log("\tResult: " + risk.toString());
            LookupCache.forPackage(getContext(), packageName).save(risk);

        } else {
            // Empty input still gives callbacks a locally built record; it is cached only if it
            // carries a package name.
            risk = AppRiskImpl.fromJson(AppRiskImpl.buildJson(
                    packageName,
                    ApkUtil.getApkLabel(packageName),
                    ApkUtil.getDeveloperName(ZDetectionInternal.getAppContext(), packageName),
                    ZDetectionInternal.isAppWhiteListed(packageName, false)));

            if (((AppRiskImpl) risk).hasPackageName()) {
                LookupCache.forPackage(getContext(), packageName).save(risk);
            }
        }

        // Every pending callback gets the same record, even when it was not cached.
        for (AppRiskLookupResult l : pendingLookups) {
            l.onResult(risk);
        }
    }

    @Override
    public List<AppRisk> loadCachedRisks() {

        AppRisk risk = LookupCache.forPackage(getContext(), packageName).getRisk();

        // Returns null, not an empty list, when nothing is cached for this package.
        if (risk != null) {
            List<AppRisk> ret = new ArrayList<>();
            ret.add(risk);
            return ret;
        }

        return null;
    }

    @Override
    public String buildQuery() {

        log("getQuery()");

        // The stat defaults to true, so remote lookup stays blocked until the stat is stored as
        // false.
        if (!ZipsStatistics.getBooleanStat("STAT_BLOCK_REMOTE_SCAN", true)) {
            if (ZDetectionUrls.getUrl("APPRISK_URL").length() > 0)
                return ZDetectionUrls.getUrl("APPRISK_URL") + "apprisk?" + "namespace=" + packageName + "&platform=ANDROID";
            else
                return "";
        } else {
            return "";
        }
    }
}
