/*
 * Keeps one process-wide detection state (cloud, engine, error) and runs cloud login and the
 * native detection engine around it. The login methods and detectLoginPath build a LoginHandler on
 * first use through initLoginHandler. They start a login only while the cloud state is not
 * RUNNING. LoginCallbacks reports each outcome back through updateDetectionState, which works out
 * engine transitions, records start and stop times, and notifies listeners. registerReceivers
 * hooks up system broadcasts and settings observers, and a managed-restrictions receiver restarts
 * login when login values change. The acceptor and auth token persist in the "zcloud" shared
 * preferences.
 */
package com.prinevia.zdetection.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.Proxy;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.prinevia.config.ConfigController;
import com.prinevia.config.LicenseException;
import com.prinevia.config.Version;
import com.prinevia.zdetection.AppResources;
import com.prinevia.zdetection.api.v1.DetectionState;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.internal.commands.LogoutCommand;
import com.prinevia.zdetection.internal.internalevent.VulnerabilityCheckHandler;
import com.prinevia.zdetection.utils.ApkUtil;
import com.prinevia.zdetection.utils.DeviceIdHelper;
import com.prinevia.zdetection.utils.ThreadingHelper;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zdetection.vulntests.PackageAddedReceiver;
import com.prinevia.zdetection.vulntests.UnlockAndWifiReceiver;
import com.prinevia.zdeviceevents.JSON;
import com.prinevia.zdeviceevents.ZDeviceEvents;
import com.prinevia.zips.Zips;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Internal manager of zDetection
 */
public class DetectionManager {

  /**
   * Created lazily by the synchronized getInstance, so every caller shares one manager and one
   * detection state.
   */
  private static DetectionManager instance = null;
  /**
   * Package-private and null until initLoginHandler runs; LoginCallbacks calls methods on it
   * without a null check, so its callbacks rely on a login having been started through this class.
   */
  LoginHandler loginHandler;
  /**
   * Starts at 0, so the first scheduleThreatQuery run always passes the one-minute gate: the
   * elapsed time is then the whole current epoch time.
   */
  private long lastPollTime = 0;
  /**
   * Never mutated in place; updateDetectionState and the restrictions receiver replace the whole
   * object, so readers of getDetectionState get a consistent triple.
   */
  private DetectionState detectionState =
      new DetectionState(ZCloudState.NOT_RUNNING, ZEngineState.NOT_DETECTING, ZErrorState.NO_ERROR);

  /** Connection errors are retried only while the login connection duration stays below this value */
  final long staleThresholdMillis = TimeUnit.DAYS.toMillis(4);

  /** Receivers */
  private UnlockAndWifiReceiver unlockAndWifiReceiver = new UnlockAndWifiReceiver();

  /**
   * Registered in registerReceivers for package added and removed broadcasts, separately from the
   * throwaway instance processEngineStart creates for catch-up scans.
   */
  private PackageAddedReceiver packageAddedReceiver = new PackageAddedReceiver();
  /**
   * Started by startNativeDetection, stopped by stopNativeDetection, and fed new URLs through
   * setThreatUrls.
   */
  private DynamicDetection threatUrlManager = new DynamicDetection();

  // Observe system changes in VPN, Developer Mode, or `Unknown Sources`
  private final ContentObserver settingsObserver =
      new SettingsObserver(this, new Handler(Looper.getMainLooper()));

  /**
   * Registered only on API 21 and above; it compares managed login values with those held by the
   * login handler and restarts login when any of them differ.
   */
  private final BroadcastReceiver restrictionsReceiver =
      new BroadcastReceiver() {

        // Copies the two tracking IDs from the restrictions bundle into ZDetectionInternal,
        // independently of the login-value comparison below.
        private void applyRestrictionValues(Bundle restrictions) {

          /** Tracking ID 1 */
          if (restrictions.containsKey("tracking_id_1")) {
            // Writes only when the key exists and the value differs: stored "a" with restriction
            // "b" becomes "b", while an absent key leaves the stored ID untouched.
            if (!TextUtils.equals(
                ZDetectionInternal.getTrackingId1(), restrictions.getString("tracking_id_1"))) {
              log("\tTracking ID 1 changed - setting new one.");
              ZDetectionInternal.setTrackingId1(restrictions.getString("tracking_id_1"));
            }
          }

          if (restrictions.containsKey("tracking_id_2")) {
            if (!TextUtils.equals(ZDetectionInternal.getTrackingId2(), restrictions.getString("tracking_id_2"))) {
              log("\tTracking ID 2 changed - setting new one.");
              ZDetectionInternal.setTrackingId2(restrictions.getString("tracking_id_2"));
            }
          }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
          /** Reacts to changed managed app restrictions */
          log("restrictionsReceiver: onReceive()");
          // RestrictionsManager exists only from API 21, matching the registration guard in
          // registerReceivers.
          if (Build.VERSION.SDK_INT >= 21) {

            // Nothing happens until a login handler exists, and that includes the work-manager
            // re-initialisation further down, which sits inside this block.
            if (loginHandler != null) {
              RestrictionsManager restrictionsManager =
                  (RestrictionsManager) getAppContext().getSystemService(Context.RESTRICTIONS_SERVICE);
              if (restrictionsManager != null) {
                final Bundle appRestrictions = restrictionsManager.getApplicationRestrictions();
                // Set when any of the four login keys is present with a value that differs from
                // the handler's; absent keys never count as a change.
                boolean isChanged = false;

                if (appRestrictions.containsKey("tenantid")) {
                  if (!TextUtils.equals(
                      loginHandler.getTenantId(), appRestrictions.getString("tenantid"))) {
                    isChanged = true;
                  }
                }

                if (appRestrictions.containsKey("defaultchannel")) {
                  if (!TextUtils.equals(
                      loginHandler.getAcceptor(), appRestrictions.getString("defaultchannel"))) {
                    isChanged = true;
                  }
                }

                if (appRestrictions.containsKey("uuid")) {
                  if (!TextUtils.equals(loginHandler.getDeviceId(), appRestrictions.getString("uuid"))) {
                    isChanged = true;
                  }
                }

                if (appRestrictions.containsKey("MDMDeviceID")) {
                  if (!TextUtils.equals(
                      loginHandler.getMdmId(), appRestrictions.getString("MDMDeviceID"))) {
                    isChanged = true;
                  }
                }

                // Tracking IDs are applied whether or not the login values changed.
                applyRestrictionValues(appRestrictions);

                if (isChanged) {
                  log("\tLogin values changed in Restrictions Manager...");

                  // Clear stored auth token and acceptor so the
                  // config will be used
                  saveAuthToken(context, "");
                  // An empty acceptor is stored as "", so the next getAcceptor falls through to
                  // ConfigController, restrictions, referrer and then the built-in value, and the
                  // cleared token makes detectLoginPath skip auth-token login.
                  setAcceptor(context, "");

                  if (loginHandler != null) {
                    loginHandler.clearSession();
                  }

                  // The cloud state is forced to NOT_RUNNING directly, without
                  // updateDetectionState and its listener notification, because detectLoginPath
                  // starts a login only when the cloud state is not RUNNING.
                  detectionState =
                      new DetectionState(
                          ZCloudState.NOT_RUNNING,
                          detectionState.engineState,
                          detectionState.errorState);

                  detectLoginPath();
                }
              }
              // Re-initialises the work manager only when one already exists.
              if (ZDetectionInternal.getWorkManager() != null) {
                ZDetectionInternal.initializeWorkManager(getAppContext());
              }
            }
          }
        }
      };

  private LoginHandler.LoginListener loginListener = new LoginCallbacks(this);

  private DetectionManager() {}

  /**
   * Package-level so LoginCallbacks and SettingsObserver log with the same "ZDetectionImpl: "
   * prefix.
   */
  static void log(String msg) {
    logMessage(msg);
  }

  private static void logMessage(String msg) {
    ZLog.i("ZDetectionImpl: " + msg);
  }

  /**
   * Reads in all previous config values
   *
   * @param context
   */
  private void processConfig(Context context) {
    logMessage("processConfig:");
    // Initialize the config if no license has been loaded yet.
    if (!ConfigController.hasLicense()) {
      // Loading the config here makes the ignore_login_before and acceptor values below readable.
      ConfigController.initConfig(context);
    }

    try {
      // The cutoff is parsed as UTC in the "yyyy/MM/dd HH:mm" pattern; a parse failure is
      // swallowed by the catch below and skips the logout check.
      if (ConfigController.ignoreLoginBefore != null) {
        logMessage("\tignore_login_before has been set - checking if we need to log out.");
        logMessage("\tignore_login_before:" + ConfigController.ignoreLoginBefore);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date ignoreLoginBeforeDate = sdf.parse(ConfigController.ignoreLoginBefore);

        // Written by onLoginSuccess for non-auth-token logins; a missing value reads as 0, which
        // is earlier than any cutoff after the epoch and so forces the logout.
        long lastLogin = getPreferences(context).getLong("last_login_date", 0);
        logMessage("\tLast login occured at: " + new Date(lastLogin));
        if (lastLogin < ignoreLoginBeforeDate.getTime()) {
          logMessage("\tlast_login_date is later than ignore_login_before, removing all configuration and logging out");
          // Remove all configuration and log out
          new LogoutCommand().execute(context);
        }
      }
    } catch (Exception e) {

    }

      /*
       * Read the preferences from the Restrictions Manager
       */
      if (Build.VERSION.SDK_INT >= 21) {
          // Managed restrictions override the config: tenantid becomes the tenant, defaultchannel
          // the acceptor, and one of the two device-ID keys becomes the managed device ID.
          RestrictionsManager restrictionsManager =
                  (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
          final Bundle appRestrictions = restrictionsManager.getApplicationRestrictions();

          if (appRestrictions.containsKey("tenantid")) {
              ConfigController.setTenantId(appRestrictions.getString("tenantid"));
          }

          if (appRestrictions.containsKey("defaultchannel")) {
              ConfigController.setAcceptor(appRestrictions.getString("defaultchannel"));
          }

          // MDMDeviceID takes precedence, so uuid is used only when MDMDeviceID is absent.
          if (appRestrictions.containsKey("MDMDeviceID")) {
              DeviceIdHelper.create().setManagedDeviceId(context, appRestrictions.getString("MDMDeviceID"));
          } else if (appRestrictions.containsKey("uuid")) {
              DeviceIdHelper.create().setManagedDeviceId(context, appRestrictions.getString("uuid"));
          }
      }
  }

  /**
   * The same "zcloud" file holds COMMUNICATION_CHANNEL, AUTH_TOKEN, LAST_BUILDID, login and
   * last_login_date.
   */
  private SharedPreferences getPreferences(Context context) {
    return context.getSharedPreferences(
        "zcloud", Context.MODE_PRIVATE);
  }

  /**
   * Runs from updateDetectionState when the engine enters DETECTING: it scans apps installed or
   * updated since the last malware scan and submits an app-installed event for each of them.
   */
  private void processEngineStart() {
    logMessage("processEngineStart()");

    long lastScan = ZipsStatistics.getLStat("STAT_MALWARE_DATE");
    // A stored date of 0 or 1 skips the catch-up scan entirely, so nothing is scanned before a
    // first malware scan is recorded.
    if (lastScan > 1) {
      List<String> installedApps = ApkUtil.getAppsInstalledAfter(getAppContext(), lastScan);
      if (installedApps.size() > 0) {
        logMessage("\tScanning " + installedApps.size() + " new/updated apps.");
        PackageAddedReceiver paRec = new PackageAddedReceiver();
        paRec.handlePackagesAdded(getAppContext(), installedApps);
        for (String packageName : installedApps) {
          String props = JSON.put("package_name", packageName).toString();
          ZDeviceEvents.getInstance().submit("com.prinevia.app.installed", props);
        }
      } else {
        logMessage("\tnew/updated apps - Do not need a new scan.");
      }
    }
  }

  private Context getAppContext() {
    return ZDetectionInternal.getAppContext();
  }

  /**
   * Provides the singleton instance of {@link DetectionManager}
   */
  public synchronized static DetectionManager getInstance() {
    // Synchronized on the class, so concurrent first calls cannot create two managers.
    if (instance == null) {
      instance = new DetectionManager();
    }
    return instance;
  }

  /** Checks if loginHandler has been initalized, and initializes it. */
  private void initLoginHandler() {
    // Listener and acceptor are attached only when the handler is first created; later acceptor
    // changes go through explicit setAcceptor calls in the login methods.
    if (loginHandler == null) {
      loginHandler = new LoginHandler(getAppContext());
      loginHandler.setLoginListener(loginListener);
      loginHandler.setAcceptor(getAcceptor(getAppContext()));
    }

    // Config processing reruns on every login call for as long as no license has been loaded.
    if (!ConfigController.hasLicense()) {
      processConfig(getAppContext());
    }
  }

  /** Clears the login session and resets the login handler. */
  public void logout() {
    // Only the handler is cleared; the detection state is left as it is.
    logMessage("logout()");

    if (loginHandler != null) {
      loginHandler.clearSession();
      loginHandler.reset();
    }
  }

  /**
   * Starts ZIPS on the native layer and moves to the DETECTING state once the native engine
   * reports that it is running.
   */
  void startNativeDetection() {
    logMessage("startNativeDetection()");

    // The native side returns an int where 1 means running; any other value triggers a start.
    int isRunning = Zips.isDetectionRunning();

    logMessage("\tProcessing startNativeDetection -- engineState=" + detectionState.engineState);
    logMessage("\tNative value: isDetectionRunning()=" + isRunning);

    if(isRunning != 1) {
      logMessage("\tCalling native, since the native says it isn't running.");
      Zips.startDetection();
    } else {
      logMessage("\tNot calling native, since the native says it is running.");
    }

    // The threat URL manager is started on every call, whether or not the native engine was
    // already running.
    threatUrlManager.start(getAppContext());

    // Check vulnerabilities
    VulnerabilityCheckHandler vuln = new VulnerabilityCheckHandler();
    // Runs the vulnerability checks with an empty event and the "start" command.
    vuln.handleCommand(getAppContext(), ZipsInternal.zIPSEvent.newBuilder().build(), "start");

    // Detection does not truly start until the engine is running.
    if (Zips.isDetectionRunning() == 1 && detectionState.engineState == ZEngineState.NOT_DETECTING) {
      // Native running is queried again after the start. The state moves to DETECTING only from
      // NOT_DETECTING and only when the native side already reports 1. Otherwise, including from
      // UPDATING, the state is left unchanged.
      updateDetectionState(null, ZEngineState.DETECTING, null);
    }
  }

  /**
   * Stops ZIPS on the native layer and sets the engine state to NOT_DETECTING.
   */
  void stopNativeDetection() {
    logMessage("stopNativeDetection()");
    // Stops the native engine and the URL manager unconditionally, then records NOT_DETECTING,
    // which triggers the stop bookkeeping in updateDetectionState when the engine was detecting.
    Zips.stopDetection();
    threatUrlManager.stop();
    updateDetectionState(null, ZEngineState.NOT_DETECTING, null);
  }

  /**
   * Schedules a query for the latest commands. Queries closer than one minute apart are skipped.
   *
   * @param backgroundDuration delay before the query runs
   */
  public void scheduleThreatQuery(long backgroundDuration) {
    // The gate is checked when the task runs, not when it is scheduled. Runs at 0 s and 30 s give
    // one fetch and a bypass; a run at 61 s fetches again.
    ThreadingHelper.getInstance()
        .submit(
            new Runnable() {
              @Override
              public void run() {
                // Checks timeout - do not let anyone just call this all the time.
                long timeElapsed = System.currentTimeMillis() - lastPollTime;
                if (timeElapsed > TimeUnit.MINUTES.toMillis(1)) {
                  String commandUrl = ZDetectionInternal.getThreatResponseManager().getCommandUrl();
                  log("\tQuery command url: " + commandUrl);
                  BackendNotifier.notifyCommandFetch(commandUrl);
                  // The poll time is taken after the fetch call returns, so the next minute counts
                  // from then.
                  lastPollTime = System.currentTimeMillis();
                } else {
                  log(
                      "\tBypassing this message. Try to query too quickly. Last poll " + timeElapsed + " millis ago.");
                }
              }
            },
            backgroundDuration);
  }

  /** Register Receivers in the Application Context to support VPN Detection, Wifi MiTM Detection. */
  void registerReceivers(Context context) {

    /** Unlock and WiFi MiTM detection */
    IntentFilter intentFilter = new IntentFilter();
    // Connectivity, proxy, Wi-Fi and unlock broadcasts all go to unlockAndWifiReceiver.
    intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    intentFilter.addAction(Proxy.PROXY_CHANGE_ACTION);
    intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
    intentFilter.addAction(Intent.ACTION_USER_PRESENT);
    intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

    context.registerReceiver(unlockAndWifiReceiver, intentFilter);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      /* Managed app restrictions changes */
      IntentFilter filter = new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
      context.registerReceiver(restrictionsReceiver, filter);
    }

    /** Package Added monitor receiver */
    IntentFilter intentFilter1 = new IntentFilter();
    // Package broadcasts carry a "package:" data URI, so the filter needs this scheme or the
    // actions below would not match.
    intentFilter1.addDataScheme("package");
    intentFilter1.addAction(Intent.ACTION_PACKAGE_ADDED);
    // From API 26 only full removals are delivered; older versions get every removal broadcast.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      intentFilter1.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
    } else {
      intentFilter1.addAction(Intent.ACTION_PACKAGE_REMOVED);
    }

    context.registerReceiver(packageAddedReceiver, intentFilter1);

    /** SETTINGS CHANGES */
    try {
      /* Each of the following notifies detecting when the following changes in settings: */

      context.getContentResolver().registerContentObserver(Settings.Secure.getUriFor("install_non_market_apps"), false, settingsObserver);

      // From API 17 these settings live in Settings.Global, so older devices observe the Secure
      // equivalents in the branch below.
      if (Build.VERSION.SDK_INT >= 17) {
          /* Detecting Developer Mode Enabled */
          context.getContentResolver().registerContentObserver(Settings.Global.getUriFor("package_verifier_user_consent"), false, settingsObserver);
          context.getContentResolver().registerContentObserver(Settings.Secure.getUriFor("always_on_vpn_app"), false, settingsObserver);

          context.getContentResolver().registerContentObserver(Settings.Global.getUriFor(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED), false, settingsObserver);

          /* Detecting ADB enabled */
          context.getContentResolver().registerContentObserver(Settings.Global.getUriFor(Settings.Global.ADB_ENABLED), false, settingsObserver);

          /* ADB Over Network */
          context.getContentResolver().registerContentObserver(Settings.Global.getUriFor("package_verifier_include_adb"), false, settingsObserver);
          context.getContentResolver().registerContentObserver(Settings.Global.getUriFor("verifier_verify_adb_installs"), false, settingsObserver);

          /* Detecting a disabled ota_disable_automatic_update  */
          context.getContentResolver().registerContentObserver(Settings.Global.getUriFor("ota_disable_automatic_update"), false, settingsObserver);
      } else {
          /* Detecting Developer Mode Enabled */
          context.getContentResolver().registerContentObserver(Settings.Secure.getUriFor(Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED), false, settingsObserver);
          /* Detecting ADB Enabled */
          context.getContentResolver().registerContentObserver(Settings.Secure.getUriFor(Settings.Secure.ADB_ENABLED), false, settingsObserver);
      }

    } catch (Exception ex) {
      // A registration failure is only logged; receivers registered before it stay registered.
      log("  init: " + ex);
    }
  }

  /**
   * Saves the acceptor to preferences and to the statistics.
   *
   * @param context
   * @param acceptor
   */
  public void setAcceptor(Context context, String acceptor) {
    // Both branches write the preference and the statistic, so null or "" stores "" and "x" stores
    // "x"; getAcceptor treats a stored "" as unset.
    logMessage("setAcceptor: " + acceptor);
    if (!TextUtils.isEmpty(acceptor)) {
      context
          .getSharedPreferences("zcloud", Context.MODE_PRIVATE)
          .edit()
          .putString("COMMUNICATION_CHANNEL", acceptor)
          .apply();
      ZipsStatistics.setStat("STAT_CURRENT_ACCEPTOR", acceptor);
    } else {
      context
          .getSharedPreferences("zcloud", Context.MODE_PRIVATE)
          .edit()
          .putString("COMMUNICATION_CHANNEL", "")
          .apply();
      ZipsStatistics.setStat("STAT_CURRENT_ACCEPTOR", "");
    }
  }

  /**
   * Replaces the state with no transition handling and no listener notification, unlike
   * updateDetectionState.
   */
  public void setDetectionState(DetectionState state) {
    detectionState = state;
  }

  /**
   * Updates the current detection state (Cloud, Engine, Error) and notifies the system. A null
   * argument keeps the current value of that part of the state.
   *
   * @param cloudState
   * @param engineState
   * @param errorState
   */
  public void updateDetectionState(
      ZCloudState cloudState, ZEngineState engineState, ZErrorState errorState) {

    // Passes no error info, so the new state carries none.
    updateDetectionState(cloudState, engineState, errorState, null);
  }

  void updateDetectionState(
      ZCloudState cloudState, ZEngineState engineState, ZErrorState errorState, String errorInfo) {
    // Locks the manager so that computing, swapping, running transition side effects and notifying
    // listeners happen atomically against other updates; processEngineStart and the listeners run
    // while the lock is held.
    synchronized (this) {
      logMessage("updateDetectionState: " + cloudState + "," + engineState + "," + errorState);
      // Each null part keeps the current value: from (RUNNING, NOT_DETECTING, NO_ERROR), the call
      // (null, DETECTING, null) yields (RUNNING, DETECTING, NO_ERROR).
      ZCloudState newCloudState = (cloudState == null) ? detectionState.cloudState : cloudState;
      ZEngineState newEngineState =
          (engineState == null) ? detectionState.engineState : engineState;
      ZErrorState newErrorState = (errorState == null) ? detectionState.errorState : errorState;

      // The old state is copied without error info before the field is replaced, so listeners get
      // both snapshots.
      DetectionState oldState =
          new DetectionState(
              detectionState.cloudState, detectionState.engineState, detectionState.errorState);
      DetectionState newState =
          new DetectionState(newCloudState, newEngineState, newErrorState, errorInfo);
      detectionState = newState;

      boolean isEngineStartFailure = false;

      // Entering DETECTING from NOT_DETECTING or UPDATING records the start time and runs the
      // catch-up scan; leaving DETECTING records the stop time.
      if ((oldState.engineState == ZEngineState.NOT_DETECTING
              || oldState.engineState == ZEngineState.UPDATING)
          && newState.engineState == ZEngineState.DETECTING) {

        ZipsStatistics.setStat(
            "STAT_DETECTION_START", System.currentTimeMillis());
        ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "\tEngine DETECTING");

        processEngineStart();
        logMessage("\tTR MITM - Now detecting");

      } else if (oldState.engineState == ZEngineState.DETECTING
          && (newState.engineState == ZEngineState.NOT_DETECTING
              || newState.engineState == ZEngineState.UPDATING)) {

        ZipsStatistics.setStat(
            "STAT_DETECTION_STOP", System.currentTimeMillis());
        ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "\tEngine STOPPED");
        logMessage("\tTR MITM - Not detecting");
      } else if ((oldState.engineState == ZEngineState.UPDATING
          && newState.engineState == ZEngineState.NOT_DETECTING)) {

        ZipsStatistics.setStat(
            "STAT_DETECTION_STOP", System.currentTimeMillis());
        ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "\tEngine failed to start. Will be stopped");
        isEngineStartFailure = true;
      }

      // Listeners are told only when the new state differs from the old one under
      // DetectionState.equals.
      if (!newState.equals(oldState)) {
        ZDetectionInternal.notifyDetectionStateChanged(oldState, newState);
      }

      /// an error on the engine start, make sure ZDetection is not detecting
      if (isEngineStartFailure) {
        logMessage("\tTR MITM - Not detecting");
        // Called while this lock is still held, after the notification.
        ZDetectionInternal.stopAllDetection();
      }
    }
  }

  /**
   * Helper for running delayed commands
   *
   * @param command
   * @param delayMillis
   */
  public void postDelayed(Runnable command, long delayMillis) {
    // The command runs on the shared ThreadingHelper executor after delayMillis.
    ThreadingHelper.getInstance().submit(command, delayMillis);
  }

  /**
   * Logs into the Cloud via the Login Handler API.
   *
   * @param cloudAddress
   * @param activationId
   */
  void loginWithActivationLink(String cloudAddress, String activationId) {
    logMessage("loginWithActivationLink()");

    initLoginHandler();

    // Unlike the other login methods, this one resets the handler and cancels any pending login
    // before starting.
    if (detectionState.cloudState != ZCloudState.RUNNING) {
      loginHandler.reset();
      loginHandler.cancelPendingLogin();
      loginHandler.loginWithActivationLink(activationId, cloudAddress);
    }
  }

  /**
   * Logs into the Cloud via the Login Handler API.
   *
   * @param acceptor
   * @param username
   * @param password
   */
  void loginManual(String acceptor, String username, String password) {
    logMessage("loginManual()");

    initLoginHandler();

    if (detectionState.cloudState != ZCloudState.RUNNING) {
      loginHandler.loginManual(acceptor, username, password);
    }
  }

  /**
   * Logs into the Cloud via the Login Handler API.
   *
   * @param acceptor
   * @param tenantId
   * @param mdmId
   * @param deviceId
   * @param authData
   */
  void loginWithInTune(
      String acceptor,
      String tenantId,
      String mdmId,
      String deviceId,
      String authData) {
    logMessage("loginWithInTune()");

    initLoginHandler();

    // Device ID in the helper and the handler is set from tenantId; the acceptor comes from
    // deviceId when it is non-empty, otherwise from getAcceptor; the tenant is taken from authData
    // only when it is non-empty.
    if (detectionState.cloudState != ZCloudState.RUNNING) {

      DeviceIdHelper deviceIdHelper = DeviceIdHelper.create();
      deviceIdHelper.setDeviceId(getAppContext(), tenantId);

      loginHandler.cancelPendingLogin();
      loginHandler.setDeviceId(tenantId);
      if (!TextUtils.isEmpty(deviceId)) {
        loginHandler.setAcceptor(deviceId);
      } else {
        loginHandler.setAcceptor(getAcceptor(getAppContext()));
      }
      if (!TextUtils.isEmpty(authData)) {
        loginHandler.setTenantId(authData);
      }
      loginHandler.loginWithInTune(acceptor, tenantId, mdmId);
    }
  }

  /**
   * Logs into the Cloud via the Login Handler API.
   *
   * @param acceptor
   * @param pingId
   * @param activationCode
   * @param pingBaseUrl
   * @param pingOrgAlias
   * @param pingEnvId
   */
  void loginWithPing(
      final String acceptor,
      String pingId,
      String activationCode,
      String pingBaseUrl,
      String pingOrgAlias,
      String pingEnvId) {
    logMessage("loginWithPing()");

    initLoginHandler();

    if (detectionState.cloudState != ZCloudState.RUNNING) {
      loginHandler.loginWithPing(
          acceptor, pingId, activationCode, pingBaseUrl, pingOrgAlias, pingEnvId);
    }
  }

  /**
   * Logs into the Cloud via the Login Handler API.
   *
   * @param jwt - JWT token,
   * @param backupMdmId
   */
  void loginWithJwt(String jwt, String backupMdmId) {
    logMessage("loginWithJwt()");

    initLoginHandler();

    if (detectionState.cloudState != ZCloudState.RUNNING) {
      try {
        // Login proceeds only if the JWT is accepted as the license; a false return leaves the
        // state unchanged, while LicenseException sets NOT_RUNNING with LICENSE_INVALID and the
        // exception message.
        if (ConfigController.setLicenseKey(getAppContext(), jwt.getBytes())) {
          ZDetectionInternal.setMdmId(backupMdmId);
          loginHandler.setMdmId(backupMdmId);
          loginHandler.setDeviceId(ZDetectionInternal.getDeviceId(getAppContext()));
          loginHandler.setAcceptor(getAcceptor(getAppContext()));
          loginHandler.loginWithJwt(jwt, backupMdmId);
        }
      } catch (LicenseException e) {
        updateDetectionState(
            ZCloudState.NOT_RUNNING,
            null,
            ZErrorState.LICENSE_INVALID,
            e.getMessage());
      }
    }
  }

  /**
   * Logs into the Cloud via the Login Handler API.
   *
   * @param cloud
   * @param gdUserId
   * @param gdAppId
   */
  void loginWithGood(
      final String cloud, String gdUserId, String gdAppId) {
    logMessage("loginWithGood()");

    initLoginHandler();

    if (detectionState.cloudState != ZCloudState.RUNNING) {
      loginHandler.loginWithGood(cloud, gdUserId, gdAppId);
    }
  }

  /**
   * Starts the login process with the cloud, using the first login flow that matches the
   * available data.
   */
  public void detectLoginPath() {
    logMessage("detectLoginPath() cloudState=" + detectionState.cloudState);

    initLoginHandler();

    if (detectionState.cloudState != ZCloudState.RUNNING) {

      // Applies some additional settings to the loginHandler backfilling information from other
      // locations.
      loginHandler.loginWithTenant(ConfigController.appId);
      // Tenant, MDM ID, device ID and acceptor are refreshed from their stored sources before a
      // login flow is chosen.
      loginHandler.setTenantId(ZDetectionInternal.getTenantId(getAppContext()));
      loginHandler.setMdmId(ZDetectionInternal.getMdmId(getAppContext()));
      loginHandler.setDeviceId(ZDetectionInternal.getDeviceId(getAppContext()));
      loginHandler.setAcceptor(getAcceptor(getAppContext()));

      // Flows are tried in order: stored auth token unless the config forces, config credentials,
      // license JWT, config tenant ID, else cancel. With token "abc" and no force, token login
      // wins even when the config holds credentials.
      String authToken = DetectionManager.getInstance().getAuthToken(getAppContext());
      if (!ConfigController.isForce() && !TextUtils.isEmpty(authToken)) {
        logMessage("\tAttempt auth token login.");
        loginHandler.loginWithAuthToken(authToken);
      } else if (ConfigController.hasLogin()) {
        logMessage("\tAttempt config login.");
        loginHandler.loginWithConfig(
            ConfigController.username, ConfigController.password, ConfigController.activationId);
      } else if (ConfigController.getLicenseJWT() != null) {
        logMessage("\tAttempt JWT login.");
        loginHandler.loginWithJwt(ConfigController.getLicenseJWT(), "");
      } else if (!TextUtils.isEmpty(ConfigController.getTenantId(getAppContext()))) {
        logMessage("\tUse tenant and device id login.");
        loginHandler.loginWithTenant(ConfigController.getTenantId(getAppContext()));
      } else {
        logMessage(
            "\tcancelLoginAttempt: None of the supported login flow matched, canceling login attempt.");
        // With no usable data the state ends as NOT_RUNNING with LOGIN_CANCELLED.
        cancelLoginAttempt();
      }
    }
  }

  /**
   * Updates the detection layer with dynamic threat detection URLs.
   *
   * @param threatUrls
   */
  public void setThreatUrls(List<ZipsZcloud.zDynamicThreatUrl> threatUrls) {
    threatUrlManager.updateDynamicConfig(threatUrls);
  }

  /**
   * Resolves through a fallback chain in which the first non-empty value wins: saved preference,
   * ConfigController, restriction "defaultchannel", install-referrer statistic, then the built-in
   * release or staging string. With no saved value but a config value "c", it returns "c".
   */
  public String getAcceptor(Context context) {
    logMessage("getAcceptor()");

    String saved =
        context
            .getSharedPreferences("zcloud", Context.MODE_PRIVATE)
            .getString("COMMUNICATION_CHANNEL", "");

    if (!TextUtils.isEmpty(saved)) {
      logMessage("\tUsing saved value: " + saved);
      return saved;
    } else {
      String configValue = ConfigController.getAcceptor();
      if (!TextUtils.isEmpty(configValue)) {
        logMessage("\tUsing value from ConfigController: " + configValue);
        return configValue;
      } else {
        String restrictionValue = ZDetectionInternal.getRestrictionValue("defaultchannel");
        if (!TextUtils.isEmpty(restrictionValue)) {
          logMessage("\tUsing value from RestrictionsManager: " + restrictionValue);
          return restrictionValue;
        } else {
          String referrerValue =
              ZipsStatistics.getStat("STAT_REFERRER_ACCEPTOR");
          if (!TextUtils.isEmpty(referrerValue)) {
            logMessage("\tUsing value from Install Referrer: " + referrerValue);
            return referrerValue;
          } else {

            // The built-in acceptor is picked by build type from string resources.
            if (Version.IS_RELEASE_VER) {
              logMessage("\tUsing the release acceptor");
              return context.getString(AppResources.release_acceptor);
            } else {
              logMessage("\tUsing the staging acceptor");
              return context.getString(AppResources.staging_acceptor);
            }
          }
        }
      }
    }
  }

  /**
   * Cancels any ongoing login attempt, so a race does not occur with 2 login callbacks. Useful
   * if/when you're changing login properties or resetting the state of the engine.
   */
  void cancelLoginAttempt() {
    logMessage("cancelLoginAttempt()");
    logMessage("\tcloudState=" + detectionState.cloudState);

    // Acts only while authenticating or not running; a RUNNING session is never cancelled here.
    if (detectionState.cloudState == ZCloudState.AUTHENTICATING
        || detectionState.cloudState == ZCloudState.NOT_RUNNING) {

      if (loginHandler != null) {
        loginHandler.clearSession();
        loginHandler.reset();
      }
      updateDetectionState(ZCloudState.NOT_RUNNING, null, ZErrorState.LOGIN_CANCELLED);
      // Clearing the acceptor makes the next getAcceptor fall back to the config and later
      // sources.
      setAcceptor(getAppContext(), "");
    }
  }

  /**
   * A null context is a no-op; the write is applied asynchronously.
   */
  public void saveAuthToken(Context context, String token) {
    if (context != null) {
      context
          .getSharedPreferences("zcloud", Context.MODE_PRIVATE)
          .edit()
          .putString("AUTH_TOKEN", token)
          .apply();
    }
  }

  /**
   * Returns "" for a null context and null when no token is stored; detectLoginPath tests it with
   * TextUtils.isEmpty, which treats both as empty.
   */
  public String getAuthToken(Context context) {
    if (context == null) {
      return "";
    }

    SharedPreferences prefs =
        context.getSharedPreferences("zcloud", Context.MODE_PRIVATE);
    return prefs.getString("AUTH_TOKEN", null);
  }

  public DetectionState getDetectionState() {
    return detectionState;
  }
}
