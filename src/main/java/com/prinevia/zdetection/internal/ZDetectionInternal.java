package com.prinevia.zdetection.internal;

import android.content.Context;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.prinevia.apprisk.AppRisksImpl;
import com.prinevia.config.ConfigController;
import com.prinevia.config.EntitlementFeature;
import com.prinevia.position.ZPositionManager;
import com.prinevia.position.ZPositionManagerImpl;
import com.prinevia.zdetection.ThreatResponseManager;
import com.prinevia.zdetection.afw.EnterpriseProfileManager;
import com.prinevia.zdetection.afw.ZiapProfileRequestIF;
import com.prinevia.zdetection.api.v1.DetectionState;
import com.prinevia.zdetection.api.v1.DetectionStateCallback;
import com.prinevia.zdetection.api.v1.PermissionRequiredCallback;
import com.prinevia.zdetection.api.v1.Threat;
import com.prinevia.zdetection.api.v1.ThreatCallback;
import com.prinevia.zdetection.api.v1.ThreatMitigationCallback;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.ZLogEntry;
import com.prinevia.zdetection.api.v1.ZThreatDisposition;
import com.prinevia.zdetection.api.v1.enums.ScanType;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.api.v1.malware.MaliciousAppInfo;
import com.prinevia.zdetection.api.v1.malware.MalwareScanCallback;
import com.prinevia.zdetection.api.v1.malware.MalwareScanController;
import com.prinevia.zdetection.api.v1.siteinsight.PhishingAlertCallback;
import com.prinevia.zdetection.api.v1.siteinsight.VpnNotificationCallback;
import com.prinevia.zdetection.utils.ApkUtil;
import com.prinevia.zdetection.utils.DebugLogger;
import com.prinevia.zdetection.utils.DeviceIdHelper;
import com.prinevia.zdetection.utils.Sha256;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.Zips;
import com.prinevia.zlog.ZLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Static facade of the detection engine: the app context and configuration, the start and stop of
 * detection and login (DetectionManager), the debug log, the identifiers, and the callback lists
 * that are told when the engine reports.
 */
public final class ZDetectionInternal {

    /** Read by ZVpnApi: a phishing host already alerted on is not alerted again. */
    public static boolean filterKnownUrls = true;

    private static Context appContext;
    private static DetectionConfiguration configuration;
    private static DebugLogger debugLogger;
    private static ThreatResponseManager threatResponseManager;
    private static AppRisksImpl appRiskManager;
    private static ZPositionManager positionManager;
    private static EnterpriseProfileManager profileManager;
    private static Object workManager;
    private static boolean initialized;
    private static boolean started;
    private static boolean shutdown;
    private static boolean inForeground;

    /** Threat callbacks with what each asked for: ThreatType, ThreatSeverity (at least) or ALL_THREATS. */
    private static final Map<ThreatCallback, Set<Object>> threatCallbacks = new LinkedHashMap<>();
    private static final Object ALL_THREATS = new Object();
    private static final List<ThreatMitigationCallback> mitigationCallbacks = new CopyOnWriteArrayList<>();
    private static final List<DetectionStateCallback> stateCallbacks = new CopyOnWriteArrayList<>();
    private static final List<PermissionRequiredCallback> permissionCallbacks = new CopyOnWriteArrayList<>();
    private static final List<NetworkCallback> networkCallbacks = new CopyOnWriteArrayList<>();
    private static final List<ZVpnCallback> vpnCallbacks = new CopyOnWriteArrayList<>();
    private static final List<OnLogoutCallback> logoutCallbacks = new CopyOnWriteArrayList<>();
    private static final List<SubscriptionChangedCallback> subscriptionCallbacks = new CopyOnWriteArrayList<>();
    private static final List<PhishingAlertCallback> phishingCallbacks = new CopyOnWriteArrayList<>();
    private static DeviceAdminCallback deviceAdminCallback;
    private static TrmCallback trmCallback;
    private static VpnNotificationCallback vpnNotificationCallback;

    private ZDetectionInternal() {
    }

    private static void log(String message) {
        ZLog.i("ZDetectionInternal: " + message);
    }

    // ---- context, configuration, start and stop ----

    public static Context getAppContext() {
        return appContext;
    }

    public static void setAppContext(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public static synchronized DetectionConfiguration getConfiguration() {
        if (configuration == null) {
            configuration = new DefaultDetectionConfiguration();
        }
        return configuration;
    }

    public static synchronized void setConfiguration(DetectionConfiguration detectionConfiguration) {
        configuration = detectionConfiguration;
    }

    /**
     * Sets the engine up for this app: receivers (once), native client paths and certificates, the
     * threat response matrix; then queues the auto-login when the configuration asks for it. A null
     * configuration keeps the current one.
     */
    public static void init(Context context, DetectionConfiguration detectionConfiguration) {
        log("init()");
        setAppContext(context);
        if (detectionConfiguration != null) {
            setConfiguration(detectionConfiguration);
        }
        synchronized (ZDetectionInternal.class) {
            if (!initialized) {
                DetectionManager.getInstance().registerReceivers(appContext);
                initialized = true;
            }
        }
        Zcloud.setLocalPath(appContext.getFilesDir().getAbsolutePath());
        Zcloud.setCert(getConfiguration().getSupportedCertificates());
        Zcloud.init();
        initThreatResponseManager(appContext);
        if (getConfiguration().shouldAttemptAutoLogin()) {
            queueAutoLoginPath(appContext);
        }
    }

    public static void startDetection(Context context, ThreatCallback threatCallback) {
        addThreatFilter(threatCallback, ALL_THREATS);
        startDetection(context);
    }

    public static void startDetection(Context context, ThreatSeverity severity, ThreatCallback threatCallback) {
        addThreatFilter(threatCallback, severity);
        startDetection(context);
    }

    public static void startDetection(Context context, ThreatType threatType, ThreatCallback threatCallback) {
        addThreatFilter(threatCallback, threatType);
        startDetection(context);
    }

    /**
     * Logs in to the cloud (detection starts on login), or restarts the engine when the cloud
     * session is already running.
     */
    private static void startDetection(Context context) {
        setAppContext(context);
        started = true;
        shutdown = false;
        if (DetectionManager.getInstance().getDetectionState().cloudState == ZCloudState.RUNNING) {
            DetectionManager.getInstance().startNativeDetection();
        } else {
            queueAutoLoginPath(context);
        }
    }

    public static void stopDetection(ThreatCallback threatCallback) {
        synchronized (threatCallbacks) {
            threatCallbacks.remove(threatCallback);
        }
    }

    public static void startNativeDetection(Context context) {
        setAppContext(context);
        started = true;
        shutdown = false;
        DetectionManager.getInstance().startNativeDetection();
    }

    public static void stopAllDetection() {
        log("stopAllDetection()");
        started = false;
        DetectionManager.getInstance().stopNativeDetection();
    }

    /**
     * @param shutdown true for a hard stop: the periodic workers stop and do not start detection
     *                 again until detection is started explicitly
     */
    public static void stopAllDetection(boolean shutdown) {
        stopAllDetection();
        if (shutdown) {
            ZDetectionInternal.shutdown = true;
            DetectionWorkerManager.getInstance().stop(appContext);
        }
    }

    public static boolean isStarted() {
        return started;
    }

    public static boolean hasZDetectionStarted() {
        return DetectionManager.getInstance().getDetectionState().engineState == ZEngineState.DETECTING;
    }

    public static boolean isShutdown() {
        return shutdown;
    }

    public static DetectionState getDetectionState() {
        return DetectionManager.getInstance().getDetectionState();
    }

    public static DetectionState getCurrentDetectionState() {
        return DetectionManager.getInstance().getDetectionState();
    }

    public static void resetErrorState() {
        DetectionManager.getInstance().updateDetectionState(null, null, ZErrorState.NO_ERROR);
    }

    /**
     * Drops the login session, the auth token and the saved acceptor, so the next login starts
     * from the configuration.
     */
    public static void reset() {
        log("reset()");
        DetectionManager.getInstance().logout();
        clearAuthToken(appContext);
        DetectionManager.getInstance().setAcceptor(appContext, "");
        DetectionManager.getInstance().updateDetectionState(ZCloudState.NOT_RUNNING, null, ZErrorState.NO_ERROR);
    }

    // ---- workers ----

    public static void initializeWorkManager(Context context) {
        startPeriodicWorker(context);
        workManager = DetectionWorkerManager.getInstance();
    }

    public static Object getWorkManager() {
        return workManager;
    }

    public static void startPeriodicWorker(Context context) {
        setAppContext(context);
        DetectionWorkerManager.getInstance().start2(context);
    }

    public static void setBackgroundMode(Context context, boolean enabled) {
        if (enabled) {
            startPeriodicWorker(context);
        } else {
            DetectionWorkerManager.getInstance().stop(context);
        }
    }

    // ---- login ----

    public static boolean isLoggedIn() {
        return DetectionManager.getInstance().getDetectionState().cloudState == ZCloudState.RUNNING;
    }

    public static boolean hasAuthToken(Context context) {
        return !TextUtils.isEmpty(DetectionManager.getInstance().getAuthToken(context));
    }

    public static void clearAuthToken(Context context) {
        DeviceIdHelper.create().clearAuthToken(context);
    }

    public static void clearLicense(Context context) {
        ConfigController.clearLicenseKey(context);
    }

    /**
     * True when the configuration or licence holds what a login without user input needs.
     */
    public static boolean hasConfigToAutoLogin(Context context) {
        if (!ConfigController.hasLicense() && context != null) {
            ConfigController.initConfig(context);
        }
        return ConfigController.hasLogin() || ConfigController.getLicenseJWT() != null
                || !TextUtils.isEmpty(ConfigController.getTenantId(context));
    }

    public static void queueAutoLoginPath(Context context) {
        setAppContext(context);
        DetectionManager.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                DetectionManager.getInstance().detectLoginPath();
            }
        }, 0);
    }

    public static void cancelLoginAttempt(Context context) {
        setAppContext(context);
        DetectionManager.getInstance().cancelLoginAttempt();
    }

    public static void loginWithLicenseJWT(Context context, String jwt, String mdmId) {
        setAppContext(context);
        DetectionManager.getInstance().loginWithJwt(jwt, mdmId);
    }

    public static void loginWithActivationToken(Context context, String activationToken, String acceptor) {
        setAppContext(context);
        DetectionManager.getInstance().loginWithActivationLink(acceptor, activationToken);
    }

    public static void loginForGood(Context context, String token, String applicationId, String deviceId) {
        setAppContext(context);
        setDeviceId(deviceId);
        DetectionManager.getInstance().loginWithGood(getAcceptor(context), token, applicationId);
    }

    public static void loginForInTune(Context context, String userName, String accessToken, String tenantId,
            String clientId, String resourceId) {
        setAppContext(context);
        log("loginForInTune(): client=" + clientId + " resource=" + resourceId);
        DetectionManager.getInstance().loginWithInTune(getAcceptor(context), getDeviceId(context), accessToken,
                "", tenantId);
    }

    public static void loginForPing(Context context, String serverUrl, String accessToken, String userName,
            String authType, String idToken, String tenantId) {
        setAppContext(context);
        DetectionManager.getInstance().loginWithPing(serverUrl, userName, tenantId, authType, accessToken, idToken);
    }

    /**
     * The user logs out: the cloud is told, the session and token are dropped and detection stops.
     * The licence stays, so a later login can use it.
     */
    public static void logout(Context context) {
        setAppContext(context);
        Zcloud.logout();
        DetectionManager.getInstance().logout();
        clearAuthToken(context);
        stopAllDetection();
        DetectionManager.getInstance().updateDetectionState(ZCloudState.NOT_RUNNING, null, ZErrorState.LOGGED_OUT);
    }

    public static void notifyServerLogout(String message) {
        logEvent(ZLogLevel.DEBUG, "Logged out by the server: " + message);
        DetectionManager.getInstance().updateDetectionState(ZCloudState.NOT_RUNNING, null, ZErrorState.LOGGED_OUT);
        for (OnLogoutCallback callback : logoutCallbacks) {
            callback.onServerLogout(message);
        }
    }

    public static void readCommands(String commandsUrl) {
        BackendNotifier.notifyCommandFetch(TextUtils.isEmpty(commandsUrl)
                ? getThreatResponseManager().getCommandUrl() : commandsUrl);
    }

    public static void updatePushToken(Context context, String token) {
        BackendNotifier.notifyPushToken(context, token);
    }

    // ---- identifiers ----

    public static String getAcceptor(Context context) {
        return DetectionManager.getInstance().getAcceptor(context);
    }

    public static void setAcceptor(String acceptor) {
        DetectionManager.getInstance().setAcceptor(appContext, acceptor);
    }

    public static String getTenantId(Context context) {
        return ConfigController.getTenantId(context);
    }

    public static void setTenantId(String tenantId) {
        ConfigController.setTenantId(tenantId);
    }

    /**
     * The stored device id; without one, the configuration's id, which is then stored.
     */
    public static String getDeviceId(Context context) {
        String deviceId = DeviceIdHelper.create().getDeviceId2(context);
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = getConfiguration().getDeviceId(context);
            DeviceIdHelper.create().setDeviceId(context, deviceId);
        }
        return deviceId;
    }

    public static void setDeviceId(String deviceId) {
        DeviceIdHelper.create().setDeviceId(appContext, deviceId);
    }

    public static String getMdmId(Context context) {
        return DeviceIdHelper.create().getMdmId(context);
    }

    public static void setMdmId(String mdmId) {
        DeviceIdHelper.create().setManagedDeviceId(appContext, mdmId);
    }

    public static String getTrackingId1() {
        return appContext.getSharedPreferences("zcloud", Context.MODE_PRIVATE).getString("tracking_id_1", null);
    }

    public static String getTrackingId2() {
        return appContext.getSharedPreferences("zcloud", Context.MODE_PRIVATE).getString("tracking_id_2", null);
    }

    public static void setTrackingId1(String trackingId) {
        appContext.getSharedPreferences("zcloud", Context.MODE_PRIVATE).edit().putString("tracking_id_1", trackingId).apply();
        Zcloud.setTrackingIds(trackingId, getTrackingId2());
    }

    public static void setTrackingId2(String trackingId) {
        appContext.getSharedPreferences("zcloud", Context.MODE_PRIVATE).edit().putString("tracking_id_2", trackingId).apply();
        Zcloud.setTrackingIds(getTrackingId1(), trackingId);
    }

    /**
     * @throws IllegalArgumentException for an id longer than 128 characters
     */
    public static boolean setTrackingIds(String trackingId1, String trackingId2) {
        if ((trackingId1 != null && trackingId1.length() > 128) || (trackingId2 != null && trackingId2.length() > 128)) {
            throw new IllegalArgumentException("Tracking ids are limited to 128 characters");
        }
        SharedPreferences.Editor editor = appContext.getSharedPreferences("zcloud", Context.MODE_PRIVATE).edit();
        boolean stored = editor.putString("tracking_id_1", trackingId1).putString("tracking_id_2", trackingId2).commit();
        Zcloud.setTrackingIds(trackingId1, trackingId2);
        return stored;
    }

    /**
     * A managed app restriction as a string, or null when it is not set.
     */
    public static String getRestrictionValue(String key) {
        if (appContext == null || Build.VERSION.SDK_INT < 21) {
            return null;
        }
        RestrictionsManager restrictionsManager =
                (RestrictionsManager) appContext.getSystemService(Context.RESTRICTIONS_SERVICE);
        Bundle restrictions = restrictionsManager == null ? null : restrictionsManager.getApplicationRestrictions();
        return restrictions == null ? null : restrictions.getString(key);
    }

    public static void setEntitlements(String entitlements) {
        Zips.setEntitlements(entitlements);
    }

    public static boolean isEntitlementEnabled(EntitlementFeature feature) {
        return ConfigController.isFeatureEnabled(feature);
    }

    // ---- work profile ----

    private static synchronized EnterpriseProfileManager getProfileManager() {
        if (profileManager == null) {
            profileManager = new EnterpriseProfileManager(appContext, appContext.getPackageName());
        }
        return profileManager;
    }

    public static boolean isWorkProfile() {
        return getProfileManager().hasManagedProfile();
    }

    public static boolean isPersonalProfile() {
        return getProfileManager().isPersonalUser();
    }

    public static boolean isWorkProfileConfigured() {
        return getProfileManager().isAfwConfigured2();
    }

    public static void requestZiapProfile(ZiapProfileRequestIF request) {
        getProfileManager().requestProfile(request);
    }

    /**
     * Whether this engine has activation data (a licence JWT) the other profile may take over.
     */
    public static boolean getShareActivationData() {
        return ConfigController.getLicenseJWT() != null;
    }

    /**
     * A cancelled login is an MDM error when the device was given an MDM id to log in with.
     */
    public static boolean getShowMdmError() {
        return !TextUtils.isEmpty(getMdmId(appContext));
    }

    // ---- device checks ----

    public static void checkDeviceIntegrity(Context context, boolean full) {
        setAppContext(context);
        Zips.checkDeviceIntegrity(full);
    }

    /**
     * An app run inside a virtualization container (VirtualApp, Xposed) keeps its data under the
     * container's own data directory; that is reported as app tampering.
     */
    public static void checkVirtualization(Context context) {
        String dataDir = context.getApplicationInfo().dataDir;
        if (dataDir != null && (dataDir.contains("/virtual/") || !new File(dataDir).getName().equals(context.getPackageName()))) {
            reportAppTampering(dataDir, "Application virtualized");
        }
    }

    public static void reportAppTampering(String marker, String description) {
        logEvent(ZLogLevel.WARNING, "App tampering: " + description + " (" + marker + ")");
        Zips.reportAppTampering(marker, description);
    }

    public static boolean isEmulator(Context context) {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE)
                || "google_sdk".equals(Build.PRODUCT) || Build.PRODUCT.startsWith("sdk_gphone");
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static void applicationMovedToForeground(boolean foreground) {
        inForeground = foreground;
    }

    public static boolean isApplicationInForeground() {
        return inForeground;
    }

    /**
     * The host app itself, apps signed like it and, when asked, system apps are trusted. The
     * console's app lists are held by the native engine.
     */
    public static boolean isAppWhiteListed(String packageName, boolean includeSystemApps) {
        return appContext.getPackageName().equals(packageName)
                || com.prinevia.zdetection.SignatureHelper.INSTANCE.isPackageWhitelisted(packageName)
                || (includeSystemApps && ApkUtil.isSystemApp(appContext, packageName));
    }

    /**
     * Java holds no blacklist: the console's list reaches only the native engine.
     */
    public static boolean isAppBlackListed(String packageName) {
        return false;
    }

    // ---- managers ----

    public static synchronized void initThreatResponseManager(Context context) {
        if (threatResponseManager == null) {
            threatResponseManager = new ThreatResponseManager(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
    }

    public static ThreatResponseManager getThreatResponseManager() {
        initThreatResponseManager(appContext);
        return threatResponseManager;
    }

    public static ThreatSeverity getThreatSeverity(ThreatType threatType) {
        return getThreatResponseManager().getThreatSeverity(threatType.getValue());
    }

    public static synchronized AppRisksImpl getAppRiskManager(Context context) {
        if (appRiskManager == null) {
            setAppContext(context);
            appRiskManager = new AppRisksImpl(appContext);
            appRiskManager.setExecutorService(Executors.newSingleThreadExecutor());
        }
        return appRiskManager;
    }

    public static synchronized ZPositionManager getZPositionManager(Context context) {
        if (positionManager == null) {
            setAppContext(context);
            positionManager = new ZPositionManagerImpl(appContext);
        }
        return positionManager;
    }

    // ---- malware scans ----

    /**
     * Package names of installed apps that stored, active threats mark as malware.
     */
    public static String[] runQuickMalwareScan(Context context) {
        setAppContext(context);
        ZThreatDisposition disposition = new ZThreatDisposition(context);
        return disposition.getInstalledMalware().toArray(new String[0]);
    }

    public static MalwareScanController startMalwareScan(Context context, ScanType scanType, MalwareScanCallback callback) {
        List<File> files = new ArrayList<>();
        for (String packageName : ApkUtil.getAllLaunchablePackages(context, false)) {
            String path = ApkUtil.getApkPath(packageName);
            if (path != null) {
                files.add(new File(path));
            }
        }
        return startMalwareFileScan(context, callback, files, scanType, true);
    }

    /**
     * Checks the files on a thread of their own against the malware the stored threats name
     * (downloaded files and installed packages). Installed-app scans add to the scanned-app count.
     */
    public static MalwareScanController startMalwareFileScan(final Context context, final MalwareScanCallback callback,
            final List<File> files, ScanType scanType, final boolean installedApps) {
        final AtomicBoolean stopped = new AtomicBoolean();
        logEvent(ZLogLevel.DEBUG, "Malware scan (" + scanType + "): " + files.size() + " files");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ZThreatDisposition disposition = new ZThreatDisposition(context);
                    List<File> downloaded = disposition.getDownloadedMalware();
                    List<String> installed = disposition.getInstalledMalware();
                    callback.onScanStart(files.size());
                    for (int i = 0; i < files.size() && !stopped.get(); i++) {
                        File file = files.get(i);
                        callback.onScanProgress(i + 1, file.getPath());
                        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(file.getPath(), 0);
                        String packageName = info != null ? info.packageName : null;
                        if (downloaded.contains(file) || (packageName != null && installed.contains(packageName))) {
                            MaliciousAppInfo app = new MaliciousAppInfo();
                            app.appPath = file.getPath();
                            app.packageName = packageName;
                            app.appName = packageName != null ? ApkUtil.getApkLabel(packageName) : file.getName();
                            app.apkHash = Sha256.convertToHex(Sha256.sha256(file));
                            callback.onMaliciousApp(app);
                        }
                    }
                    if (installedApps) {
                        Zips.addScannedAppCount(files.size());
                    }
                    callback.onScanComplete();
                } catch (Exception e) {
                    // The scan still completes after its error; callers read the error from the first call.
                    callback.onScanError(e);
                    callback.onScanComplete();
                }
            }
        }).start();
        return new MalwareScanController() {
            @Override
            public void stopScan() {
                stopped.set(true);
            }
        };
    }

    // ---- debug log ----

    public static synchronized DebugLogger getDebugLogger() {
        if (debugLogger == null) {
            debugLogger = new DebugLogger(appContext);
        }
        return debugLogger;
    }

    public static void logEvent(ZLogLevel level, String message) {
        ZLog.i(message);
        getDebugLogger().logEvent(level, message);
    }

    public static void log(Context context, ZLogLevel level, String message) {
        setAppContext(context);
        logEvent(level, message);
    }

    public static void setLogLevel(Context context, ZLogLevel level) {
        setAppContext(context);
        getDebugLogger().setLogLevel(level);
    }

    public static void setLogLimit(Context context, int limit) {
        setAppContext(context);
        getDebugLogger().setLogLimit(limit);
    }

    public static List<ZLogEntry> getLogs(Context context) {
        setAppContext(context);
        return getDebugLogger().getLogs();
    }

    public static List<ZLogEntry> getScanLogs(Context context) {
        setAppContext(context);
        return getDebugLogger().getScanLogs();
    }

    public static List<ZLogEntry> getActiveRuleLogs(Context context) {
        setAppContext(context);
        return getDebugLogger().getActiveRuleLogs();
    }

    public static List<ZLogEntry> getRuleResultLogs(Context context) {
        setAppContext(context);
        return getDebugLogger().getRuleResultLogs();
    }

    public static List<ZLogEntry> getRuleDownloadLogs(Context context) {
        setAppContext(context);
        return getDebugLogger().getRuleDownloadLogs();
    }

    public static List<ZLogEntry> getPhishingLogs(Context context) {
        setAppContext(context);
        return getDebugLogger().getPhishingLogs();
    }

    // ---- callbacks ----

    private static void addThreatFilter(ThreatCallback callback, Object filter) {
        synchronized (threatCallbacks) {
            Set<Object> filters = threatCallbacks.get(callback);
            if (filters == null) {
                filters = new HashSet<>();
                threatCallbacks.put(callback, filters);
            }
            filters.add(filter);
        }
    }

    public static void addThreatCallback(ThreatCallback callback) {
        addThreatFilter(callback, ALL_THREATS);
    }

    public static void removeThreatCallback(ThreatCallback callback) {
        stopDetection(callback);
    }

    /**
     * Tells each threat callback whose filter takes the threat: all threats, its type, or a
     * severity at least the one asked for.
     */
    public static void notifyNewThreat(Uri uri, Threat threat) {
        Map<ThreatCallback, Set<Object>> callbacks;
        synchronized (threatCallbacks) {
            callbacks = new LinkedHashMap<>(threatCallbacks);
            for (Map.Entry<ThreatCallback, Set<Object>> entry : callbacks.entrySet()) {
                entry.setValue(new HashSet<>(entry.getValue()));
            }
        }
        for (Map.Entry<ThreatCallback, Set<Object>> entry : callbacks.entrySet()) {
            boolean wanted = false;
            for (Object filter : entry.getValue()) {
                wanted |= filter == ALL_THREATS || filter == threat.getThreatType()
                        || (filter instanceof ThreatSeverity && threat.getThreatSeverity().compareTo((ThreatSeverity) filter) >= 0);
            }
            if (wanted) {
                entry.getKey().onThreat(uri, threat);
            }
        }
    }

    public static void addThreatMitigationCallback(ThreatMitigationCallback callback) {
        if (!mitigationCallbacks.contains(callback)) {
            mitigationCallbacks.add(callback);
        }
    }

    public static void removeThreatMitigationCallback(ThreatMitigationCallback callback) {
        mitigationCallbacks.remove(callback);
    }

    public static void notifyThreatMitigated(Uri uri, Threat threat) {
        for (ThreatMitigationCallback callback : mitigationCallbacks) {
            callback.onThreatMitigation(uri, threat);
        }
    }

    /**
     * @param notifyNow true to tell the callback the current state at once
     */
    public static void addDetectionStateCallback(DetectionStateCallback callback, boolean notifyNow) {
        if (!stateCallbacks.contains(callback)) {
            stateCallbacks.add(callback);
        }
        if (notifyNow) {
            DetectionState state = getCurrentDetectionState();
            callback.onStateChanged(state, state);
        }
    }

    public static void removeDetectionStateCallback(DetectionStateCallback callback) {
        stateCallbacks.remove(callback);
    }

    public static void notifyDetectionStateChanged(DetectionState oldState, DetectionState newState) {
        for (DetectionStateCallback callback : stateCallbacks) {
            callback.onStateChanged(oldState, newState);
        }
    }

    public static void addPermissionRequiredCallback(PermissionRequiredCallback callback) {
        if (!permissionCallbacks.contains(callback)) {
            permissionCallbacks.add(callback);
        }
    }

    public static void notifyPermissionsRequired(String... permissions) {
        log("notifyPermissionsRequired(): " + Arrays.toString(permissions));
        for (PermissionRequiredCallback callback : permissionCallbacks) {
            callback.onPermissionsRequired(permissions);
        }
    }

    public static void addNetworkCallback(NetworkCallback callback) {
        if (!networkCallbacks.contains(callback)) {
            networkCallbacks.add(callback);
        }
    }

    public static void removeNetworkCallback(NetworkCallback callback) {
        networkCallbacks.remove(callback);
    }

    public static void notifyNetworkConnect(String ssid, boolean isEncrypted) {
        for (NetworkCallback callback : networkCallbacks) {
            callback.onConnect(ssid, isEncrypted);
        }
    }

    public static void notifyNetworkDisconnect(String ssid) {
        for (NetworkCallback callback : networkCallbacks) {
            callback.onDisconnect(ssid);
        }
    }

    public static void addZVpnCallback(ZVpnCallback callback) {
        if (!vpnCallbacks.contains(callback)) {
            vpnCallbacks.add(callback);
        }
    }

    public static void removeZVpnCallback(ZVpnCallback callback) {
        vpnCallbacks.remove(callback);
    }

    public static void onVpnStarted() {
        for (ZVpnCallback callback : vpnCallbacks) {
            callback.onVpnStarted();
        }
    }

    public static void onVpnStopped() {
        for (ZVpnCallback callback : vpnCallbacks) {
            callback.onVpnStopped();
        }
    }

    public static void onExternalVpnStarted() {
        for (ZVpnCallback callback : vpnCallbacks) {
            callback.onExternalVpnStarted();
        }
    }

    public static void onExternalVpnStopped() {
        for (ZVpnCallback callback : vpnCallbacks) {
            callback.onExternalVpnStopped();
        }
    }

    public static void addOnServerLogoutCallback(OnLogoutCallback callback) {
        if (!logoutCallbacks.contains(callback)) {
            logoutCallbacks.add(callback);
        }
    }

    public static void addSubscriptionChangedCallback(SubscriptionChangedCallback callback) {
        if (!subscriptionCallbacks.contains(callback)) {
            subscriptionCallbacks.add(callback);
        }
    }

    public static void notifySubscriptionChange(SubscriptionState state) {
        for (SubscriptionChangedCallback callback : subscriptionCallbacks) {
            callback.onSubscriptionStateChange(state);
        }
    }

    public static void addPhishingAlertCallback(PhishingAlertCallback callback) {
        if (!phishingCallbacks.contains(callback)) {
            phishingCallbacks.add(callback);
        }
    }

    public static void notifyPhishingAlert(String url) {
        for (PhishingAlertCallback callback : phishingCallbacks) {
            callback.onPhishingAlert(url);
        }
    }

    public static void addDeviceAdminCallback(DeviceAdminCallback callback) {
        deviceAdminCallback = callback;
    }

    public static DeviceAdminCallback getDeviceAdminCallback() {
        return deviceAdminCallback;
    }

    public static void addTrmback(TrmCallback callback) {
        trmCallback = callback;
    }

    public static TrmCallback getTrmCallback() {
        return trmCallback;
    }

    public static void addVpnNotificationCallback(VpnNotificationCallback callback) {
        vpnNotificationCallback = callback;
    }

    public static VpnNotificationCallback getVpnNotificationCallback() {
        return vpnNotificationCallback;
    }
}
