/*
 * Keeps per-app privacy and security risk reports and an overall device risk level, which is the
 * highest level found among those reports. Package install, removal and whitelist events drive the
 * work: installs check the per-package LookupCache and submit a LookupWorker when the report is
 * missing or stale, and removals and whitelist changes rescan the cached reports. Registered
 * listeners receive reports only through the shared lookupResult callback, which lookup attaches
 * only when no cached report exists. setExecutorService must be called before lookup, query or
 * queryTrending, because all three submit work to that executor.
 */
package com.prinevia.apprisk;

import android.app.NotificationManager;
import android.content.Context;
import android.text.TextUtils;

import com.prinevia.apprisk.cache.LookupCache;
import com.prinevia.apprisk.worker.LookupWorker;
import com.prinevia.apprisk.worker.QueryWorker;
import com.prinevia.apprisk.worker.TrendingWorker;
import com.prinevia.zdetection.api.v1.apprisk.AppRisk;
import com.prinevia.zdetection.api.v1.apprisk.AppRiskLevel;
import com.prinevia.zdetection.api.v1.apprisk.AppRiskListener;
import com.prinevia.zdetection.api.v1.apprisk.AppRiskLookupResult;
import com.prinevia.zdetection.api.v1.apprisk.AppRiskQueryResult;
import com.prinevia.zdetection.api.v1.apprisk.AppRisks;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ApkUtil;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zlog.ZLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class AppRisksImpl implements AppRisks {
    /**
     * Guarded by synchronizing on the list itself; add, remove and dispatch all hold this lock.
     */
    private final List<AppRiskListener> listeners;
    /**
     * Shared callback that fans a finished report out to every listener; onException discards
     * errors.
     */
    private final AppRiskLookupResult lookupResult;

    private Context context;
    private ExecutorService executor;
    private AppRiskLevel overallRiskLevel;

    public AppRisksImpl(Context context) {
        this.listeners = new ArrayList<>();
        this.overallRiskLevel = AppRiskLevel.LOW;
        this.lookupResult = new AppRiskLookupResult() {
            @Override
            public void onResult(AppRisk appRisk) {
                synchronized (listeners) {
                    for (AppRiskListener listener : listeners) {
                        // The check runs per listener, so a null report, or one for a package
                        // uninstalled in the meantime, reaches no listener.
                        if (appRisk != null && ApkUtil.isPackageInstalled(appRisk.getPackageName()))
                            listener.onReportAvailable(appRisk);
                    }
                }
            }

            @Override
            public void onException(Exception e) {

            }
        };

        this.context = context;
    }

    /**
     * Resets the level to LOW, then raises it to the highest privacy or security level among
     * cached reports of launchable packages. Packages without a cached report do not count. For
     * example, one app with privacy at ordinal 2 and another with security at ordinal 1 give an
     * overall level of ordinal 2.
     */
    private void recalculate() {
        overallRiskLevel = AppRiskLevel.LOW;

        List<String> pkgs = ApkUtil.getAllLaunchablePackages(context, false);
        setOverallRiskLevel(AppRiskLevel.LOW);

        for (String pkg : pkgs) {
            LookupCache cache = LookupCache.forPackage(context, pkg);
            AppRisk cachedRisk = cache.getRisk();
            if (cachedRisk != null) {
                // Levels are compared by enum ordinal, so a later-declared AppRiskLevel counts as
                // more severe.
                if ( cachedRisk.getPrivacyRisk().ordinal() > getOverallRiskLevel().ordinal() ){
                    setOverallRiskLevel(cachedRisk.getPrivacyRisk());
                }
                if ( cachedRisk.getSecurityRisk().ordinal() > getOverallRiskLevel().ordinal() ) {
                    setOverallRiskLevel(cachedRisk.getSecurityRisk());
                }
            }
        }
    }

    private void setOverallRiskLevel(AppRiskLevel level) {
        this.overallRiskLevel = level;
    }

    @Override
    public void addListener(AppRiskListener listener) {
        synchronized (listeners) {
            // Duplicates, judged by equals, are ignored, so a listener is notified once per
            // report.
            if (!listeners.contains((listener))) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Returns null when the package has no cached report.
     */
    public AppRisk getCached(String packageName) {
        LookupCache cache = LookupCache.forPackage(context, packageName);
        AppRisk cachedRisk = cache.getRisk();
        return cachedRisk;
    }

    /**
     * @return the overall risk level for the system.
     */
    @Override
    public AppRiskLevel getOverallRiskLevel() {
        return overallRiskLevel;
    }

    /**
     * @return true if enabled; false otherwise.
     */
    public boolean isEnabled() {
        // Stays disabled until the stat has been set.
        return ZipsStatistics.getBooleanStat("STAT_APPRISK_ENABLED", false);
    }


    @Override
    public Future<List<AppRisk>> lookup(String packageName, AppRiskLookupResult result) {
        log("lookup: " + packageName);
        List<AppRiskLookupResult> results = new ArrayList<>();

        results.add(result);

        // The caller's callback always runs. Listeners are added only on a cache miss, so a cached
        // package produces no listener notification.
        if (!(getCached(packageName) != null)) {
            results.add(lookupResult);
        }

        // The executor must already be set; otherwise submit is called on null.
        return executor.submit(new LookupWorker(context, packageName, results));
    }

    /**
     * Package has been installed on the system.
     *
     * @param packageName the package name.
     */
    public void packageInstalled(String packageName) {
        log("packageInstalled: " + packageName);

        // Each guard returns silently: no auth token, feature disabled, system app.
        if (!ZDetectionInternal.hasAuthToken(context))
            return;

        if (!isEnabled())
            return;

        if ( ApkUtil.isSystemApp(context, packageName) )
            return;

        // Our own package is never looked up.
        if ( TextUtils.equals(packageName, context.getPackageName() ) ) {
            return;
        }

        // A cached report is reused unless the package was installed or updated after it.
        LookupCache cache = LookupCache.forPackage(context, packageName);
        AppRisk risk = cache.getRisk();

        if (risk != null) {
            log("\tFound cached version.");
            log("\tReport Date: " + risk.getReportDate());
            log("\tInstalled Date: " + ApkUtil.getInstallUpdateDate(context, packageName));

            // With a report date of 1000, an install or update date of 900 keeps the cached
            // report, while 1100 falls through to a new lookup.
            if ( risk.getReportDate() >= ApkUtil.getInstallUpdateDate(context, packageName) ) {
                return;
            }
            // Cached version is OLD, so fall below to lookup a new one
        }

        // Deleting first means getCached returns null inside lookup, so the shared listener
        // callback is always attached for this fresh lookup.
        cache.delete();
        lookup(packageName, new AppRiskLookupResult() {
            @Override
            public void onResult(AppRisk appRisk) {
                log("\tonResult: " + appRisk);
                // The level can only rise here; it may run on an executor thread while other
                // methods reset the field.
                if ( appRisk.getPrivacyRisk().ordinal() > getOverallRiskLevel().ordinal() ) {
                    setOverallRiskLevel(appRisk.getPrivacyRisk());
                }
                if ( appRisk.getSecurityRisk().ordinal() > getOverallRiskLevel().ordinal() ) {
                    setOverallRiskLevel(appRisk.getSecurityRisk());
                }
            }

            @Override
            public void onException(Exception e) {
                log("\tonException: " + e);
            }
        });

        // Records when the lookup was submitted, not when it finished.
        ZipsStatistics.setStat("STAT_APPRISK_SCAN_DATE", System.currentTimeMillis());
    }

    /**
     * Package has been removed from the system.
     *
     * @param packageName the package name.
     */
    public void packageRemoved(String packageName) {
        log("packageRemoved: " + packageName);

        // The notification is cancelled only when delete reports that a cached entry existed; it
        // uses the package name as tag and 7338 as id.
        if (LookupCache.forPackage(context, packageName).delete()) {
            // Delete the corresponding notification as well
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if ( notificationManager != null ) {
                notificationManager.cancel(packageName, 7338);
            }
        }

        // Unlike packageInstalled, the cache is deleted even without auth or when the feature is
        // disabled; only the recalculation is guarded.
        if ( ZDetectionInternal.hasAuthToken(context) && isEnabled())
            recalculate();
    }

    public void processWhitelistChange() {
        log("processWhitelistChange: ");

        if ( !ZDetectionInternal.hasAuthToken(context) ) {
            return;
        }

        List<String> pkgs = ApkUtil.getAllLaunchablePackages(context, false);

        LookupCache.clearAll();
        setOverallRiskLevel(AppRiskLevel.LOW);

        log("\tRe-calculating " + pkgs.size() + " applications.");

        for (String pkg : pkgs) {
            LookupCache cache = LookupCache.forPackage(context, pkg);
            AppRisk cachedRisk = cache.getRisk();
            if (cachedRisk != null) {

                final boolean whitelisted = ZDetectionInternal.isAppWhiteListed(pkg, false);

                log("\tCached: " + cachedRisk.getPackageName() + " whitelisted: " + ((AppRiskImpl)cachedRisk).isWhitelisted());
                log("\tNew whitelist value: " + whitelisted);

                // The cache is rewritten only when the stored whitelist flag differs from the
                // current one; the entry is deleted and then saved again with the updated flag.
                if ( ((AppRiskImpl)cachedRisk).isWhitelisted() != whitelisted ) {
                    log("\tValue changed.");

                    log("\tDeleting:...");
                    cache.delete();

                    log("\tSetting whitelisted value: " + whitelisted);
                    ((AppRiskImpl)cachedRisk).setWhitelisted(whitelisted);

                    log("\tSaving...");
                    cache.save(cachedRisk);
                }

                // The levels are read after the whitelist update, so a newly trusted app no longer
                // holds the overall level up.
                if ( cachedRisk.getPrivacyRisk().ordinal() > getOverallRiskLevel().ordinal() ) {
                    setOverallRiskLevel(cachedRisk.getPrivacyRisk());
                }
                if ( cachedRisk.getSecurityRisk().ordinal() > getOverallRiskLevel().ordinal() ) {
                    setOverallRiskLevel(cachedRisk.getSecurityRisk());
                }
            }
        }

        return;
    }

    @Override
    public Future<List<AppRisk>> query(String packageName, AppRiskQueryResult result) {
        log("query: " + packageName);
        // Uses the same executor precondition as lookup; the result is delivered to the given
        // callback rather than to listeners.
        return executor.submit(new QueryWorker(context, packageName, 10, result));
    }

    @Override
    public Future<?> queryTrending(AppRiskQueryResult result) {
        log("queryTrending: ");
        // Trending results go only to the given callback.
        return executor.submit(new TrendingWorker(context, 10, result));
    }


    @Override
    public void removeListener(AppRiskListener listener) {
        synchronized (listeners) {
            // Removing a listener that is not registered has no effect.
            listeners.remove(listener);
        }
    }

    public void setExecutorService(ExecutorService executor) {
        this.executor = executor;
    }

    private static void log(String message, Object... values) {
        // The class prefix lets these lines be picked out of the shared log; values are passed
        // through to ZLog.i.
        ZLog.i("AppRisksImpl: " + message, values);
    }
}
