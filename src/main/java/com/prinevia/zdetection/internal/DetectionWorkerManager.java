/*
 * Runs background threat detection on top of WorkManager. start2 enqueues the plugged-in worker
 * and four uniquely named periodic workers, each with a 15-minute period and a staggered initial
 * delay. Each DetectionWorker reports back through onWorkerStarted and onWorkerStopped. On start
 * the manager re-checks battery and location conditions to start or stop DetectionService,
 * recomputes the VPN state, and (re)starts detection unless login data is missing, detection is
 * shut down, or an error other than a connection error is recorded. The latest started worker is
 * kept in mWorker and supplies the context for notifications and state handling. stop undoes
 * start2 only if start2 completed.
 */
package com.prinevia.zdetection.internal;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.prinevia.config.Version;
import com.prinevia.zdetection.api.v1.DetectionState;
import com.prinevia.zdetection.api.v1.DetectionStateCallback;
import com.prinevia.zdetection.api.v1.Threat;
import com.prinevia.zdetection.api.v1.ThreatCallback;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;
import com.prinevia.zdetection.knox.KnoxManager;
import com.prinevia.zdetection.service.DetectionService;
import com.prinevia.zdetection.service.ZVpnService;
import com.prinevia.zdetection.utils.VpnUtil;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zlog.ZLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Singleton that manages DetectionWorkers
 */
public class DetectionWorkerManager {

    /**
     * The unique-work names, also used as tags. List order sets each worker's stagger: index × 5
     * minutes in queueAllWorkers, and (index + 1) × 5 minutes when start2 requeues idle workers.
     */
    private static final List<String> workerNames = new ArrayList<>(Arrays.asList(
            "PERIODIC_1",
            "PERIODIC_2",
            "PERIODIC_3",
            "PERIODIC_4"));

    /**
     * Created eagerly when the class loads and handed out by getInstance.
     */
    private static final DetectionWorkerManager instance = new DetectionWorkerManager();

    /**
     * The most recently started worker. It is cleared only when that same worker stops, and its
     * application context is used for threat notifications and state-change logging.
     */
    private DetectionWorker mWorker;

    // A map that captures when each worker was started
    private final Map<String, Long> workerStartTimes = new HashMap<>();

    /**
     * True only after start2 finishes without an IllegalStateException. stop reads it to decide
     * whether there are workers to cancel and callbacks to detach.
     */
    private boolean started = false;
    /**
     * Makes each battery check and the DetectionService start or stop that follows it one unit, so
     * a start and a stop on different threads cannot interleave.
     */
    private final Object lock = new Object();

    /**
     * Stays null until initVpnManager runs. It is package-visible so PhishingVpnCallback can reach
     * it, and calculateVpnState2 dereferences it whenever the phishing feature is enabled.
     */
    VpnWatcher vpnManager = null;

    static DetectionWorkerManager getInstance(){
        return instance;
    }
    private static void logInfo(String msg){
        ZLog.i("DetectionWorkerManager: " + msg);
    }

    /**
     * Package-level logger so other classes here, such as PhishingVpnCallback, log with the same
     * prefix.
     */
    static void log(String msg){
        logInfo(msg);
    }

    /**
     * start2 calls this on every start, so the null guard keeps the watcher listeners and
     * PhishingVpnCallback from being registered more than once.
     */
    void initVpnManager(Context context) {
        // First time only
        if (vpnManager == null) {
            vpnManager = new VpnWatcher(context);
            vpnManager.setVpnStateListener(statusCallback);
            vpnManager.setExternalVpnListener(vpnCallback);
            ZDetectionInternal.addZVpnCallback(new PhishingVpnCallback(this));
        }
    }

    /**
     * Handles a {@link DetectionWorker} that has started.
     *
     * @param worker The {@link DetectionWorker} that just started
     */
    void onWorkerStarted(DetectionWorker worker) {
        logInfo("workerStarted(): " + worker.getWorkerId());
        // The new worker replaces any earlier one as the context source, even if the earlier one
        // is still running.
        mWorker = worker;

        // Evaluate whether detection may run in the background
        checkBatteryOptimization2(mWorker.getApplicationContext());

        // Keyed by name, so a later run of the same named worker overwrites its earlier time.
        // hasStartTimeAfter compares against these values.
        workerStartTimes.put(worker.getWorkerName(), worker.getStartTime());

        final Context context = worker.getApplicationContext();

        // Allow the VPN to be enabled
        calculateVpnState2();

        // Bail if the backend config and credentials aren't available
        if (!ZDetectionInternal.hasAuthToken(context) && !ZDetectionInternal.hasConfigToAutoLogin(context)) {
            // Reached only when both an auth token and an auto-login config are missing; either
            // one alone lets detection continue.
            logInfo("\tDoesn't have enough to login into the backend. Not starting detection.");
            return;
        }

        // Bail if detection has hard shutdown
        if (ZDetectionInternal.isShutdown() == true) {
            logInfo("\tZDetection is explicitly shutdown. Not starting detection.");
            return;
        }

        // Init detection
        DetectionState detectionState = ZDetectionInternal.getDetectionState();
        // A null state means detection has never started. Both this branch and the next register
        // stateCallback and pass threatCallback to detectAllThreats.
        if (detectionState == null) {
            // Detection isn't started. Try
            ZDetectionInternal.addDetectionStateCallback(stateCallback, true);
            ZDetection.detectAllThreats(context, threatCallback);

        } else if (detectionState.errorState == ZErrorState.CONNECTION_ERROR || detectionState.errorState == ZErrorState.NO_ERROR) {

            // No error, or a connection error. Attempt to (re)start.
            ZDetectionInternal.addDetectionStateCallback(stateCallback, true);
            // A CONNECTION_ERROR gets a retry on each worker start. Any other error state falls to
            // the else branch and leaves detection untouched.
            ZDetection.detectAllThreats(context, threatCallback);

        } else {
            // We don't know what the state of detection is and have a defined error. do nothing.
            logInfo("\tZDetection has an login error (" + detectionState.errorState + "). Not starting detection.");
        }
    }

    /**
     * Handles a {@link DetectionWorker} that has stopped. Make sure its references are cleaned up
     *
     * @param worker The {@link DetectionWorker} that just stopped
     */
    void onWorkerStopped(DetectionWorker worker) {
        logInfo("workerStopped(): " + worker.getWorkerId());
        // The check also runs on stop, so the service reflects conditions at the moment any worker
        // ends.
        checkBatteryOptimization2(worker.getApplicationContext());

        // Identity check, so a stale worker that stops after a newer one has started leaves the
        // newer reference in place.
        if (mWorker == worker) {
            mWorker = null;
        }
    }

    boolean hasWorker() {
        return mWorker != null;
    }

    /**
     * Checks to see whether a worker was started after 'worker'.
     *
     * @param worker worker to check about
     * @return true if a later start time is recorded
     */
    boolean hasStartTimeAfter(DetectionWorker worker) {
        // Strict comparison, so the worker's own entry, which holds its start time, never counts.
        // Example: the worker started at 1000 and PERIODIC_2 is recorded at 1200, giving true. An
        // empty map gives false.
        for (Map.Entry<String, Long> argument : workerStartTimes.entrySet()) {
            if (argument.getValue() > worker.getStartTime()) {
                return true;
            }
        }
        return false;
    }

    private void checkBatteryOptimization2(Context ctx) {
        synchronized (lock) {
            logInfo("checkBatteryOptimization(" + Build.VERSION.SDK_INT + ")");

            // Defaults treat the app as whitelisted and active but without background location.
            // With a null context the service decision below is skipped, so DetectionService is
            // neither started nor stopped.
            boolean isAppInactive = false;
            boolean isAppBatteryWhitelisted = true;
            boolean hasBackgroundLocation = false;
            boolean inBackground = false;
            boolean appInRestrictedBucket = false;

            // Don't know the context. Can't determine. Assume default values.
            if (ctx == null) {
                logInfo("\tContext is null. Using defaults.");
            } else {
                // Below Android 9 this stays true. On Android 9 itself it is overwritten by the
                // fine-location check further down.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    hasBackgroundLocation = true;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // This lookup goes through ZDetectionInternal's app context rather than ctx.
                    UsageStatsManager usageStatsManager = (UsageStatsManager) ZDetectionInternal.getAppContext().getSystemService(Context.USAGE_STATS_SERVICE);
                    if (usageStatsManager != null) {
                        isAppInactive = usageStatsManager.isAppInactive(ctx.getPackageName());

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            logInfo("\tBucket: " + usageStatsManager.getAppStandbyBucket());
                            // Bucket constants grow as the app is used less, so RARE and anything
                            // above it counts as restricted, while ACTIVE, WORKING_SET and
                            // FREQUENT do not.
                            appInRestrictedBucket = usageStatsManager.getAppStandbyBucket() >= UsageStatsManager.STANDBY_BUCKET_RARE;
                        }
                    }
                }

                // Below Android 8 the whitelist flag keeps its default of true.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    PowerManager pwrm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                    if (pwrm != null) {
                        isAppBatteryWhitelisted = pwrm.isIgnoringBatteryOptimizations(ctx.getPackageName());
                    }
                }

                // Location permission requirements for Android 10 and 9.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Android 10 and later need the separate background-location permission.
                    hasBackgroundLocation = hasPermission(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    hasBackgroundLocation = hasPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION);
                }

                // Samsung Knox. Attempt to ignore battery optimizations
                if (
                        KnoxManager.isKnoxDevice() &&
                        !isAppBatteryWhitelisted &&
                        KnoxManager.isActivated(ctx)) {
                    // Tried only on an activated Knox device that is not already whitelisted. The
                    // result overwrites the flag, so the decision below follows the Knox outcome.
                    if (KnoxManager.addPackageToBatteryOptimizationWhiteList(ctx, ctx.getPackageName())) {
                        logInfo("\tKnox adding to battery whitelist success.");
                        isAppBatteryWhitelisted = true;
                    } else {
                        isAppBatteryWhitelisted = false;
                        logInfo("\tKnox adding to battery whitelist failed.");
                    }
                }

                logInfo("\tisAppInactive:" + isAppInactive);
                logInfo("\tappInRestrictedBucket:" + appInRestrictedBucket);
                logInfo("\tisAppBatteryWhitelisted:" + isAppBatteryWhitelisted);
                logInfo("\tisAppBatteryWhitelisted:" + isAppBatteryWhitelisted);
                logInfo("\thasBackgroundLocation: " + hasBackgroundLocation);

                // Requirements and consequences depend on the manner in which this application is meant to be used.
                if (hasBackgroundLocation && (isAppBatteryWhitelisted || (!isAppInactive && !appInRestrictedBucket))){
                    // Needs background location plus either a battery whitelist or an app that is
                    // neither inactive nor in a rare-or-lower bucket. Example: location granted,
                    // not whitelisted, active, bucket FREQUENT gives true; the same with bucket
                    // RARE gives false.
                    inBackground = true;
                }
                // Each check ends in exactly one start or stop, so the service never outlives the
                // conditions that allowed it.
                if (inBackground) {
                    DetectionService.start(ctx);
                } else {
                    DetectionService.stop(ctx);
                }
            }
        }
    }

    private boolean hasPermission(Context context, String permission) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            return true;
        }
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Called from stop; it detaches the state listener and ends detection tied to threatCallback.
     */
    private void removeCallbacks() {
        ZDetectionInternal.removeDetectionStateCallback(stateCallback);
        ZDetectionInternal.stopDetection(threatCallback);
    }

    /**
     * Works through the shared instance m. An IllegalStateException, such as
     * WorkManager.getInstance throws when WorkManager is not initialized, skips the rest and
     * leaves started false.
     */
    public void start2(Context ctx) {
        logInfo("start()");

        try {

            DetectionWorkerManager m = getInstance();
            WorkManager workManager = WorkManager.getInstance(ctx);
            // Dumps worker states only in non-release builds; each lookup blocks on a Future.
            if(!Version.IS_RELEASE_VER) { m.logWorkerStates(workManager); }
            m.initVpnManager(ctx);
            m.checkBatteryOptimization2(ctx);

            // Enqueued on every call, whatever state the periodic workers are in.
            PluggedInDetectionWorker.enqueueWork(ctx, 1);

            String runningWorker = "";
            boolean anyRunning = false;
            // Find a running worker
            for (String workerName : workerNames) {
                // Scans every name. If several are running, runningWorker ends as the last one
                // found, and it is used only for logging.
                if(m.isWorkerRunning(workManager, workerName)){
                    runningWorker = workerName;

                    // The worker is running
                    anyRunning = true;
                }
            }

            // No workers are running. Start all workers
            if(!anyRunning){
                // Cancelling first clears entries that are enqueued but not running, so all four
                // restart with a fresh 0/5/10/15-minute stagger.
                logInfo("\tNo workers are running. Starting fresh...");
                // Cancel all the PeriodicWorkers
                m.cancelAllWorkers(ctx);
                // Start all PeriodicWorkers with slight delay in between
                m.queueAllWorkers(workManager);
            } else {
                // A worker is already running
                // Check for any idle workers and queue them
                logInfo("\t" + runningWorker + " is running already. Checking the rest of the workers.");
                for (int i = 0; i < workerNames.size(); i++) {
                    String workerName = workerNames.get(i);

                    if (m.isWorkerIdle(workManager, workerName)) {
                        logInfo("\t" + workerName + " is idle. Queuing.");
                        // The delay is never zero here (PERIODIC_1 waits 5 minutes, PERIODIC_4
                        // waits 20), so requeued workers do not start at once beside the running
                        // one.
                        m.queueWorker2(workManager, workerName, (i+1)*5);
                    }
                }
            }
            // Set even when only some workers were requeued; any completed pass counts as started.
            started = true;
        } catch (IllegalStateException e) {
            logInfo("\tException: " + e);
            started = false;
        }
    }

    public void stop(Context context) {
        logInfo("stop()");

        // Without a completed start2 nothing is cancelled or detached, but the flag is still
        // reset.
        if (started) {
            cancelAllWorkers(context);
            removeCallbacks();
        }
        started = false;
    }

    private void logWorkerStates(WorkManager workManager) {
        // Checking into workers by name
        for (String workerName : workerNames) {
            Future<List<WorkInfo>> f = workManager.getWorkInfosForUniqueWork(workerName);
            try {
                // f.get() blocks the calling thread. A failure for one name is logged and the loop
                // moves on to the next.
                if (f.get().size() > 0) {
                    for (WorkInfo info : f.get()) {
                        logInfo("\t[" + workerName + "]: STATE=" + info.getState());
                    }
                } else {
                    logInfo("\t[" + workerName + "]: NOT RUNNING OR QUEUED");
                }
            } catch (Exception e) {
                logInfo("\tException: " + e);
            }
        }
    }

    private void cancelAllWorkers(Context ctx) {
        logInfo("cancelAll()");
        final WorkManager wm = WorkManager.getInstance(ctx);

        for (String workerName : workerNames) {
            logInfo("\t" + workerName + "...");
            // Cancels by unique name, matching the names passed to enqueueUniquePeriodicWork.
            wm.cancelUniqueWork(workerName);
        }
    }

    private void queueWorker2(WorkManager workManager, String workerName, long timerMinutes) {

        // Make a periodic worker
        logInfo("queueWorker(" + workerName + "): delayMinutes=" + timerMinutes);

        // 15 minutes is the smallest repeat interval WorkManager allows for periodic work.
        PeriodicWorkRequest.Builder builder = new PeriodicWorkRequest.Builder(DetectionWorker.class, 15, TimeUnit.MINUTES)
                .addTag(workerName);
        // With no delay and no constraints set, the first run can start as soon as WorkManager
        // schedules it.
        if (timerMinutes > 0) {
            builder.setInitialDelay(timerMinutes, TimeUnit.MINUTES);
        }
        // REPLACE cancels any existing work under the same name, including a running one, so
        // start2 requeues only names that are idle.
        PeriodicWorkRequest ret = builder.build();

        // Queue it
        workManager.enqueueUniquePeriodicWork(workerName, ExistingPeriodicWorkPolicy.REPLACE, ret);
    }

    private void queueAllWorkers(WorkManager workManager) {
        // Queue up all workers
        for (int i = 0; i < workerNames.size(); i++) {
            String workerName = workerNames.get(i);
            // Delays come out as 0, 5, 10 and 15 minutes for PERIODIC_1 to PERIODIC_4.
            queueWorker2(workManager, workerName, i * 5);
        }
    }

    private boolean isWorkerRunning(WorkManager workManager, String workerName) {
        List<WorkInfo> workInfoList;
        Future<List<WorkInfo>> f = workManager.getWorkInfosForUniqueWork(workerName);
        try {
            workInfoList = f.get();
            boolean didFindRunningWorker = false;
            for (WorkInfo info : workInfoList) {
                // Any RUNNING entry makes the name count as running. A failed lookup is logged and
                // counts as not running.
                if (info.getState() == WorkInfo.State.RUNNING) {
                    didFindRunningWorker = true;
                }
            }
            return didFindRunningWorker;
        } catch (Exception e) {
            logInfo("\tException: " + e);
        }
        return false;
    }

    private boolean isWorkerIdle(WorkManager workManager, String workerName) {
        List<WorkInfo> workInfoList;
        Future<List<WorkInfo>> f = workManager.getWorkInfosForUniqueWork(workerName);
        try {
            workInfoList = f.get();

            // Only an ENQUEUED or RUNNING entry makes the name busy. No entries, BLOCKED,
            // SUCCEEDED, FAILED or CANCELLED all count as idle, and so does a failed lookup, which
            // falls through to true.
            if (workInfoList.size() > 0) {
                for (WorkInfo info : workInfoList) {
                    if (info.getState() == WorkInfo.State.ENQUEUED) {
                        return false;
                    }
                    if (info.getState() == WorkInfo.State.RUNNING) {
                        return false;
                    }
                }
            }

        } catch (Exception e) {
            logInfo("\tException: " + e);
        }
        return true;
    }

    private final DetectionStateCallback stateCallback = new DetectionStateCallback() {
        @Override
        public void onStateChanged(@NonNull DetectionState detectionState, @Nullable DetectionState detectionState2) {
            // Per the log below, the first argument is the previous state and the second is the
            // new one.
            handleDetectionStateChange(detectionState, detectionState2);
        }
    };

    private void handleDetectionStateChange(@NonNull DetectionState detectionState, @Nullable DetectionState detectionState2) {
        // Doesn't do anything unless the worker is running
        if (mWorker == null) {
            logInfo("\tThere is no started worker. Bypassing");
            return;

        } else if (detectionState2 == null
                || detectionState.cloudState == ZCloudState.RUNNING
                || detectionState2.cloudState != ZCloudState.RUNNING) {
            // Did't just change to RUNNING state
            return;
        }

        // Reached only for a change into cloud RUNNING from some other cloud state while a worker
        // exists; RUNNING-to-RUNNING updates return above.
        logInfo("\tTransitioned to " + detectionState2.cloudState + " from " + detectionState.cloudState);

        // Only proceed if the TRM|WHITE is nil
        if (ZipsStatistics.getLStat("STAT_WHITELIST_DOWNLOAD_DATE") == 0L
                || ZipsStatistics.getLStat("STAT_TRM_DOWNLOAD_DATE") == 0L) {

            // A stat of 0 means never downloaded. If either date is 0, commands are read once each
            // time the cloud state enters RUNNING.
            logInfo("\tTRM Date: " + ZipsStatistics.formatDate(mWorker.getApplicationContext(), ZipsStatistics.getLStat("STAT_TRM_DOWNLOAD_DATE")));
            logInfo("\tWHITELIST Date: " + ZipsStatistics.formatDate(mWorker.getApplicationContext(), ZipsStatistics.getLStat("STAT_WHITELIST_DOWNLOAD_DATE")));
            logInfo("\tTrying to read commands -- hopefully a TRM|WHITE is there.");

            ZDetectionInternal.readCommands("");
        }
    }


    private final ThreatCallback threatCallback = new ThreatCallback() {
        @Override
        public void onThreat(Uri uri, @NonNull Threat threat) {
            // Every threat is routed through this; visibility and worker checks happen in
            // showThreatNotification.
            showThreatNotification(uri, threat);
        }
    };

    private void showThreatNotification(Uri sessionID, Threat threat) {
        logInfo("Threat Detected: " + threat.getThreatType().name() + " isVisible: " + threat.isAlertVisible());

        // Only show visible threats
        if (!threat.isAlertVisible()){
            return;
        }

        // There is no worker to construct the notification
        if(mWorker == null){
            logInfo("\tThere is no started worker. Bypassing");
            return;
        }

        // Notification Manager
        NotificationManager manager = (NotificationManager) mWorker.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // The configuration may return null, which means no notification is posted.
            final Notification notification = ZDetectionInternal.getConfiguration().createThreatNotification(mWorker.getApplicationContext(), threat);

            // No notification to add to the drawer
            if (notification == null) {
                return;
            }

            // The ID is the threat type's value, so a new threat of the same type replaces its
            // earlier notification instead of adding another.
            manager.notify(threat.getThreatType().getValue(), notification);
        }
    }

    void calculateVpnState2() {
        logInfo("calculateVpnState()");

        // Does nothing when the phishing feature is off. Otherwise it enables only when the
        // service is not running but should be; every other case, including a service that is
        // already running, calls disable2.
        if(VpnUtil.isPhishingFeatureEnabled()){
            // Applying VPN policy if it's up
            if(!ZVpnService.isRunning() && VpnUtil.shouldBeRunning()) {
                vpnManager.enable2();
            } else {
                vpnManager.disable2();
            }
        }
    }

    final VpnWatcher.VpnStateListener statusCallback = new VpnWatcher.VpnStateListener() {
        @Override
        public void onVpnStateChanged(boolean isZdefendRunning, boolean isThirdPartyVpnRunning) {
            log("onStatus: zDefendRunning=" + isZdefendRunning + " thirdPartyRunning=" + isThirdPartyVpnRunning);

            // Only enable if ZDefend shuts down
            // If a third party is running, do not keep re-applying policy
            if (!isZdefendRunning && !isThirdPartyVpnRunning) {
                // mWorker is read once so the null check and getApplicationContext use the same
                // reference; with no worker, ZDetectionInternal's app context is used.
                final DetectionWorker worker = mWorker;
                final Context ctx = worker != null ? worker.getApplicationContext() : ZDetectionInternal.getAppContext();
                if(ctx != null && VpnUtil.shouldBeRunning()){
                    log("\tShould be running. Applying VPN policy.");
                    VpnUtil.applyPolicy(ctx);
                }
            }
        }
    };

    /**
     * External VPN start and stop events from the watcher are forwarded through this adapter.
     */
    final VpnWatcher.ExternalVpnListener vpnCallback = new ExternalVpnAdapter(this);

}
