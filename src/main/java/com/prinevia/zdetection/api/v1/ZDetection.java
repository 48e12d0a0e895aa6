/*
 * Exposes the detection SDK as static methods, most of which forward straight to
 * ZDetectionInternal, ConfigController, RuleRunner or Zips. Most of the threat-category entry
 * points, and the integrity check, return early when the device reports as an emulator. The only
 * state kept here is a lazily created singleton that caches one DangerZoneManager. Changing the
 * license while logged in or started registers a state callback that waits for detection to stop,
 * then resets and requeues login as needed. URL scans run the "zphish_single" rule once per URL
 * and post outcomes back through a Handler.
 */
package com.prinevia.zdetection.api.v1;

import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;

import com.prinevia.apprisk.AppRisksImpl;
import com.prinevia.config.ConfigController;
import com.prinevia.dangerzone.DangerZoneManager;
import com.prinevia.zdd.RuleRunner;
import com.prinevia.zdd.RuleResult;
import com.prinevia.zdetection.api.v1.apprisk.AppRisks;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneController;
import com.prinevia.zdetection.api.v1.enums.ScanType;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.api.v1.malware.MalwareScanCallback;
import com.prinevia.zdetection.api.v1.malware.MalwareScanController;
import com.prinevia.zdetection.api.v1.siteinsight.UrlScanResultIF;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.ZDetectionInfoImpl;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zdeviceevents.JSON;
import com.prinevia.zips.Zips;
import com.prinevia.zlog.ZLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ZDetection {
    /**
     * Created on first use by getInstance; it exists only to hold the cached danger-zone manager.
     */
    private static ZDetection instance;

    /**
     * Built once from the first context given to getDangerZoneController; contexts passed on later
     * calls are ignored.
     */
    private DangerZoneManager dangerZoneManager;

    private ZDetection() {
    }

    /**
     * Registers with the flag set to true; changeLicenseKey passes false instead when it registers
     * while logged in.
     */
    public static void addDetectionStateCallback(DetectionStateCallback detectionStateCallback) {
        ZDetectionInternal.addDetectionStateCallback(detectionStateCallback, true);
    }

    public static void addPermissionRequiredCallback(
            PermissionRequiredCallback permissionRequiredCallback) {
        ZDetectionInternal.addPermissionRequiredCallback(permissionRequiredCallback);
    }

    /**
     * Returns false when the key is rejected, with no state callback registered. Returns true
     * whenever the key is stored, even if nothing else happens because the engine is neither
     * logged in nor started.
     */
    public static boolean changeLicenseKey(final Context context, byte[] licenseKey)
            throws Exception {
        setAppContext(context);
        if (setLicenseKey(context, licenseKey)) {
            if (ZDetectionInternal.isLoggedIn() || ZDetectionInternal.isStarted()) {
                // Snapshot taken before logout so the callback can later tell whether the acceptor
                // changed across the stop.
                final String acceptorBeforeLogout = ZipsStatistics.getStat("STAT_CURRENT_ACCEPTOR");
                final DetectionStateCallback callback = new DetectionStateCallback() {
                    @Override
                    public void onStateChanged(DetectionState oldState, DetectionState newState) {
                        // Acts only on these six error states; any other transition leaves the
                        // callback registered and waiting.
                        if (newState.errorState == ZErrorState.LOGGED_OUT
                                || newState.errorState == ZErrorState.LICENSE_EXPIRED
                                || newState.errorState == ZErrorState.LICENSE_INVALID
                                || newState.errorState == ZErrorState.LICENSE_LIMIT_EXCEEDED
                                || newState.errorState == ZErrorState.AUTH_FAILED
                                || newState.errorState == ZErrorState.LOGIN_CANCELLED) {
                            // Unregister the status callback once detection has stopped.
                            ZDetectionInternal.removeDetectionStateCallback(this);

                            // TextUtils.equals treats two nulls as equal, so a null acceptor both
                            // before and after does not trigger a reset.
                            if (!TextUtils.equals(acceptorBeforeLogout,
                                    ConfigController.getAcceptor())) {
                                // Acceptor changed in the process, reset everything
                                ZDetectionInternal.reset();
                            }
                            // Login is requeued only when a license is stored after the stop,
                            // which covers the newly set key.
                            if (ConfigController.hasLicense()) {
                                ZDetectionInternal.queueAutoLoginPath(context);
                            }
                        }
                    }
                };

                // When logged in, the callback is added before logout so the resulting stop is not
                // missed. When only started, it is added with the flag set to true and waits for a
                // later state change.
                if (ZDetectionInternal.isLoggedIn()) {
                    ZDetectionInternal.addDetectionStateCallback(callback, false);
                    ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "\tchangeLicenseKey invoked");
                    // logout stops detection, which triggers the callback above.
                    ZDetectionInternal.logout(context);
                } else {
                    ZDetectionInternal.addDetectionStateCallback(callback, true);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * On an emulator it returns without checking and without calling the callback. With a
     * callback, the check runs on a new thread and onCompleted fires after it; without one, the
     * check blocks the caller.
     */
    public static void checkDeviceIntegrity(Context appContext, DeviceCheckCallback deviceCheckCallback) {
        if (isEmulator(appContext)) {
            ZLog.i("Device is emulator, ignoring");
            return;
        }
        if (deviceCheckCallback != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ZDetectionInternal.checkDeviceIntegrity(appContext, false);
                    deviceCheckCallback.onCompleted();
                }
            }).start();
        } else {
            ZDetectionInternal.checkDeviceIntegrity(appContext, false);
        }
    }

    public static ZDetectionTester createZDetectionTester() {
        return new ZDetectionTester();
    }

    public static void detectAllThreats(Context context, ThreatCallback threatCallback) {
        ZDetectionInternal.startDetection(context, threatCallback);
    }

    public static void detectCriticalThreats(Context context, ThreatCallback threatCallback) {
        if (isEmulator(context)) {
            ZLog.i("Device is emulator, ignoring");
            return;
        }
        ZDetectionInternal.startDetection(context, ThreatSeverity.CRITICAL, threatCallback);
    }

    public static void detectDeviceCompromised(Context context, ThreatCallback threatCallback) {
        if (isEmulator(context)) {
            ZLog.i("Device is emulator, ignoring");
            return;
        }
        // Each threat type is started by its own call, sharing the same callback.
        ZDetectionInternal.startDetection(context, ThreatType.DEVICE_ROOTED, threatCallback);
        ZDetectionInternal.startDetection(context, ThreatType.RUNNING_AS_ROOT, threatCallback);
        ZDetectionInternal.startDetection(context, ThreatType.SYSTEM_TAMPERING, threatCallback);
        ZDetectionInternal.startDetection(context, ThreatType.STAGEFRIGHT_EXPLOIT, threatCallback);
    }

    public static void detectMaliciousApp(Context context, ThreatCallback threatCallback) {
        if (isEmulator(context)) {
            ZLog.i("Device is emulator, ignoring");
            return;
        }
        ZDetectionInternal.startDetection(context, ThreatType.APK_SUSPECTED, threatCallback);
        ZDetectionInternal.startDetection(context, ThreatType.SUSPICIOUS_IPA, threatCallback);
    }

    public static void detectRogueNetwork(Context context, ThreatCallback threatCallback) {
        if (isEmulator(context)) {
            ZLog.i("Device is emulator, ignoring");
            return;
        }
        ZDetectionInternal.startDetection(context, ThreatType.SSL_STRIP, threatCallback);
        ZDetectionInternal.startDetection(context, ThreatType.ROGUE_ACCESS_POINT, threatCallback);
        ZDetectionInternal.startDetection(context, ThreatType.ICMP_REDIR_MITM, threatCallback);
        ZDetectionInternal.startDetection(context, ThreatType.ARP_MITM, threatCallback);
    }

    public static void detectRogueSSLCert(Context context, ThreatCallback threatCallback) {
        if (isEmulator(context)) {
            ZLog.i("Device is emulator, ignoring");
            return;
        }

        ZDetectionInternal.startDetection(context, ThreatType.SSL_MITM, threatCallback);
    }

    public static AppRisks getAppRisks(Context context) {
        AppRisksImpl appRiskManager = ZDetectionInternal.getAppRiskManager(context);
        return appRiskManager;
    }

    public static DangerZoneController getDangerZoneController(final Context context) {
        // getInstance creates the singleton on demand, so this is safe to call before any other
        // member.
        if (getInstance().dangerZoneManager == null) {
            getInstance().dangerZoneManager = new DangerZoneManager(context);
        }

        return getInstance().dangerZoneManager;
    }

    public static ZDetectionInfo getDetectionDetailedInfo(Context context)
            throws IllegalArgumentException {
        // Throws until the engine holds an app context, which setAppContext supplies
        // (setLicenseKey and changeLicenseKey call it too), or when the given context is null.
        if (ZDetectionInternal.getAppContext() == null || context == null) {
            throw new IllegalArgumentException("Detection engine is not initialized or context is invalid.");
        }
        return new ZDetectionInfoImpl(context);
    }

    private static ZDetection getInstance() {
        if (instance == null) {
            instance = new ZDetection();
        }
        return instance;
    }

    public static List<ZLogEntry> getLogs(Context context) {
        return ZDetectionInternal.getLogs(context);
    }

    public static String getSdkVersion() {
        // Built by concatenating fixed pieces, giving "4.17.0.12988-Multi".
        return "4" + "." + "17.0" + "." + "12988" + "-" + "Multi";
    }

    public static void initialize(Context context) {
        ZDetectionInternal.init(context, ZDetectionInternal.getConfiguration());
    }

    public static boolean isAppTampered(Context context) {
        boolean appTampered = false;

        // The virtualization check runs first. Only a return of exactly 1 from Zips.isAppTampered
        // counts as tampered; 0, negatives or any other value give false.
        ZDetectionInternal.checkVirtualization(context);
        final int zitmaRet = Zips.isAppTampered();
        if (zitmaRet == 1) {
            appTampered = true;
        }
        return appTampered;
    }

    public static boolean isDebugged(Context context) {
        boolean hasAdb = false;
        // The ADB setting defaults to 0 when absent. This method uses its own build-property test
        // rather than isEmulator.
        if (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ADB_ENABLED, 0) == 1) {
            hasAdb = true;
        }
        boolean isEmulator = Build.FINGERPRINT.startsWith("generic") || "google_sdk".equals(Build.PRODUCT) || "goldfish".equals(Build.HARDWARE);
        boolean isDebuggerConnected = Debug.isDebuggerConnected();
        // Non-short-circuit OR evaluates all three. For example, ADB off, no debugger and a
        // fingerprint starting with "generic" still returns true.
        return hasAdb | isEmulator | isDebuggerConnected;
    }

    public static boolean isEmulator(Context context) {
        return ZDetectionInternal.isEmulator(context);
    }

    public static boolean isRootedOrJailbroken(Context context) {
        // Blocks until the "android_rooted" rule finishes and reports whether it triggered.
        return RuleRunner.runRuleBlocking("android_rooted").isTriggered();
    }

    public static boolean isZDetectionAvailable(Context context) {
        // Unconditionally true.
        return true;
    }

    static void notifyScanError(final UrlScanResultIF resultCallback, final RuleResult result) {
        // The rule's error text becomes the message of a plain Exception.
        resultCallback.onError(new Exception(result.getError()));
    }

    static void notifyScanResult(final UrlScanResultIF resultCallback, final List safeUrls, final List threatUrls) {
        resultCallback.onResult(safeUrls, threatUrls);
    }

    /**
     * Runs on the calling thread and blocks on one rule per URL. Items are cast to String, so a
     * non-String element throws ClassCastException.
     */
    static void scanUrlsInBackground(final List urls, final boolean generateThreatThreat, final Handler handler, final UrlScanResultIF resultCallback) {
        final List<String> safeUrls = new ArrayList<String>();
        final List<String> threatUrls = new ArrayList<String>();

        for (Object item : urls) {
            String url = (String) item;
            // A null or empty entry is counted as safe without running the rule.
            if (TextUtils.isEmpty(url)) {
                safeUrls.add(url);
                continue;
            }

            // The rule input is a JSON object with the url and the generateThreat flag.
            final RuleResult result = RuleRunner.startRule("zphish_single", JSON.put("url", url)
                    .and("generateThreat", generateThreatThreat).asObj());

            // A failed rule posts an error for that URL, leaves it out of both lists and moves on
            // to the next URL.
            if (!result.isSuccess()) {
                handler.post(new UrlScanErrorTask(resultCallback, result));
                continue;
            }

            if (result.isTriggered()) {
                threatUrls.add(url);
            } else {
                safeUrls.add(url);
            }
        }
        // Posted once after the loop, so it arrives after any error posts. For example, for ["",
        // "a", "b"] with "a" triggered and "b" failing, you get one error, then safe=[""] and
        // threat=["a"].
        handler.post(new UrlScanResultTask(resultCallback, safeUrls, threatUrls));
    }

    public static void removeDetectionStateCallback(DetectionStateCallback detectionStateCallback) {
        ZDetectionInternal.removeDetectionStateCallback(detectionStateCallback);
    }

    public static String[] runQuickMalwareScan(Context context) {
        return ZDetectionInternal.runQuickMalwareScan(context);
    }

    public static void scanUrl(String url, boolean generateThreatThreat, UrlScanResultIF resultCallback) {
        // Wraps the single URL in a one-element list; a null URL reaches the scan and is counted
        // as safe.
        scanUrls(Collections.singletonList(url), generateThreatThreat, resultCallback);
    }

    public static void scanUrls(List<String> urls, boolean generateThreatThreat, UrlScanResultIF resultCallback) {
        // A null or empty list does nothing, and the callback is never invoked.
        if (urls != null && urls.size() > 0) {
            // The no-argument Handler binds to the calling thread's Looper, so the caller must
            // have one, and results are delivered on that thread.
            final Handler handler = new Handler();
            new Thread(new AppIdentity(urls, generateThreatThreat, handler, resultCallback)).start();
        }
    }

    public static void setAppContext(Context context) {
        ZDetectionInternal.setAppContext(context);
    }

    public static void setBackgroundMode(Context context, boolean enabled) {
        ZDetectionInternal.setBackgroundMode(context, enabled);
    }

    public static void setConfiguration(ZiapDetectionConfiguration configuration) {
        ZDetectionInternal.setConfiguration(configuration);
    }

    @Deprecated
    public static void setCustomTags(final String namespace, final String value) {
        ZDetectionInternal.setTrackingIds(namespace, value);
    }

    @Deprecated
    public static void setDeviceId(String deviceId) {
        ZDetectionInternal.setDeviceId(deviceId);
    }

    public static boolean setLicenseKey(Context context, byte[] licenseKey) throws Exception {
        // The app context is set before the key is stored, so the config layer can rely on it.
        setAppContext(context);

        return ConfigController.setLicenseKey(context, licenseKey);
    }

    @Deprecated
    /**
     * @deprecated use {@link #setLicenseKey(Context, byte[])}
     */
    public static boolean setLicenseKey(byte[] licenseKey, boolean allowEmbedded) throws Exception {
        return ConfigController.setLicenseKey(licenseKey, allowEmbedded);
    }

    public static void setLogLevel(Context context, ZLogLevel logLevel) {
        ZDetectionInternal.setLogLevel(context, logLevel);
    }

    public static void setMdmId(String mdmId) {
        ZDetectionInternal.setMdmId(mdmId);
    }

    /**
     * Assigns ids to track a user or device.
     *
     * @return boolean result of the assignment.
     */
    public static boolean setSafeTrackingIds(final String umberella, final String employeeId) throws IllegalArgumentException {
        // Passes the values through untrimmed and returns whether the assignment succeeded; see
        // the deprecated variant for the truncating form.
        return ZDetectionInternal.setTrackingIds(umberella, employeeId);
    }

    @Deprecated
    public static void setTrackingIds(final String umberella, final String employeeId) {
        // Each value is cut to at most 128 characters; a 200-character id keeps its first 128.
        // Null arguments throw NullPointerException.
        ZDetectionInternal.setTrackingIds(
                umberella.substring(0, umberella.length() > 128 ? 128 : umberella.length()),
                employeeId.substring(0, employeeId.length() > 128 ?
                                        128 : employeeId.length()));
    }

    public static void shutdownZIAPEngine() {
        // Stops detection with the flag set to true, whereas stopDetecting() passes false for the
        // same call.
        ZDetectionInternal.stopAllDetection(true);
    }

    public static void startDetecting(Context context) {
        ZDetectionInternal.startNativeDetection(context);
    }

    public static MalwareScanController startMalwareScan(Context context, ScanType scanType, MalwareScanCallback malwareScanCallback) {
        return ZDetectionInternal.startMalwareScan(context, scanType, malwareScanCallback);
    }

    public static void stopDetecting() {
        ZDetectionInternal.stopAllDetection(false);
    }

    public static void stopDetecting(ThreatCallback threatCallback) {
        // Stops only the detection tied to this callback.
        ZDetectionInternal.stopDetection(threatCallback);
    }
}
