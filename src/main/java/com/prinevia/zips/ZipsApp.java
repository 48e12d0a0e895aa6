/*
 * Acts as the process-wide hub of the app. On creation it builds the feature managers, registers
 * with the event bus and with the ZDetectionInternal callbacks, and tracks started activities and
 * threat notifications. Bus events, detection-state callbacks, permission results and the
 * install-referrer result all lead to scheduleStateUpdate, which queues at most one MSG_INIT on
 * StateHandler. StateHandler then runs a fixed chain of checks and posts the first SetUiEvent that
 * a check returns as the sticky screen for the UI. The chain reads detectionState, the referrer
 * and permission flags and the threats list, which are shared with the other paths. initialize()
 * must run before anything schedules an update, because it creates the handler.
 */
package com.prinevia.zips;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDex;

import com.prinevia.dangerzone.DangerZoneManager;
import com.prinevia.zdetection.WifiHelper;
import com.prinevia.zdetection.api.v1.DetectionState;
import com.prinevia.zdetection.api.v1.DetectionStateCallback;
import com.prinevia.zdetection.api.v1.PermissionRequiredCallback;
import com.prinevia.zdetection.api.v1.Threat;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.ZThreatDisposition;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneController;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.api.v1.siteinsight.PhishingAlertCallback;
import com.prinevia.zdetection.api.v1.siteinsight.VpnNotificationCallback;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.internal.DeviceAdminCallback;
import com.prinevia.zdetection.internal.NetworkCallback;
import com.prinevia.zdetection.internal.OnLogoutCallback;
import com.prinevia.zdetection.internal.SubscriptionChangedCallback;
import com.prinevia.zdetection.internal.SubscriptionState;
import com.prinevia.zdetection.internal.TrmCallback;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.ZVpnCallback;
import com.prinevia.zdetection.service.ZPermissionCheckActivity;
import com.prinevia.zdetection.service.ZVpnService;
import com.prinevia.zdetection.utils.VpnUtil;
import com.prinevia.zdetection.utils.ZPermissionChecker;
import com.prinevia.zdetection.utils.ZPermissionResultIF;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.apprisk.AppRiskManager;
import com.prinevia.zips.base.ActivityUtils;
import com.prinevia.zips.billing.BillingManager;
import com.prinevia.zips.billing.BillingManagerImpl;
import com.prinevia.zips.billing.BillingState;
import com.prinevia.zips.blackberry.BlackberryManager;
import com.prinevia.zips.bus.BusHelper;
import com.prinevia.zips.bus.events.AccountEvent;
import com.prinevia.zips.bus.events.ClearLogsEvent;
import com.prinevia.zips.bus.events.ConnectivityEvent;
import com.prinevia.zips.bus.events.DangerZoneStateEvent;
import com.prinevia.zips.bus.events.DetectionStateChangedEvent;
import com.prinevia.zips.bus.events.EulaAcceptedEvent;
import com.prinevia.zips.bus.events.EulaDeclinedEvent;
import com.prinevia.zips.bus.events.ForcedLogoutEvent;
import com.prinevia.zips.bus.events.LoginRequestEvent;
import com.prinevia.zips.bus.events.OAuthIntentEvent;
import com.prinevia.zips.bus.events.OAuthResultEvent;
import com.prinevia.zips.bus.events.OAuthStateEvent;
import com.prinevia.zips.bus.events.RefreshThreatEvent;
import com.prinevia.zips.bus.events.SetUiEvent;
import com.prinevia.zips.bus.events.VpnStatusEvent;
import com.prinevia.zips.bus.events.ZipsIntent;
import com.prinevia.zips.bus.events.ZipsPausedEvent;
import com.prinevia.zips.bus.events.ZipsResumedEvent;
import com.prinevia.zips.bus.events.ZipsStatisticsEvent;
import com.prinevia.zips.eula.EulaManager;
import com.prinevia.zips.eula.EulaProvider;
import com.prinevia.zips.insight.BrowserResolver;
import com.prinevia.zips.insight.SIUrlCheckActivity;
import com.prinevia.zips.intune.IntuneStateEvent;
import com.prinevia.zips.intune.IntuneTokenManager;
import com.prinevia.zips.locator.LocatorAuthMethod;
import com.prinevia.zips.locator.LocatorManager;
import com.prinevia.zips.locator.LocatorResponse;
import com.prinevia.zips.locator.LocatorStateEvent;
import com.prinevia.zips.network.TutorialManager;
import com.prinevia.zips.network.TutorialType;
import com.prinevia.zips.auth.ZipsAuthManager;
import com.prinevia.zips.ping.PingManager;
import com.prinevia.zips.ping.PingSession;
import com.prinevia.zips.network2.PreferenceStore;
import com.prinevia.zips.ui.PermissionJustificationActivity;
import com.prinevia.zips.ui.ThreatPopupActivity;
import com.prinevia.zips.ui.util.AppUtils;
import com.prinevia.zips.ui.util.InstallerPreferences;
import com.prinevia.zips.ui.util.NetworkStatus;
import com.prinevia.zips.ui.util.ZipsLinkParser;
import com.prinevia.zlog.ZLog;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;

import gov.nyc.zips.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Singleton class to maintain the state and behavior of the application.
 * <p/>
 */
public class ZipsApp extends Application implements ZPermissionResultIF, DetectionStateCallback, InstallReferrerStateListener {

	// The Application is an instance of itself
	private static ZipsApp instance;

	/**
	 * Created in initialize() on the thread that calls it, which is the main thread when onCreate
	 * calls it. scheduleStateUpdate dereferences this handler, so it must exist before any bus
	 * event or callback can schedule an update.
	 */
	private StateHandler handler;

	/**
	 * Holds the LocatorManager. Its last response supplies the acceptor, the tenant id and the
	 * default auth method used by the OAuth login paths and by the OAuthResultEvent handler.
	 */
	private LocatorManager identityManager;
	private EulaManager eulaManager;
	/**
	 * Its state decides between DASHBOARD_BASIC and DASHBOARD and drives processSubscriptionState.
	 * resetAuthManagers resets and clears it.
	 */
	private BillingManager subscriptionManager;

	private PingManager pingManager;
	private ZipsAuthManager openIdManager;

	private IntuneTokenManager inTuneManager;

	/**
	 * Registered lazily by initZiap once the permission step has settled, not in initialize().
	 */
	private WifiStateMonitor serviceWatcher;
	/**
	 * Receives ZDetection threat and mitigation callbacks. initZiap registers its observer, and
	 * onCloudRunning passes it to detectAllThreats.
	 */
	private ThreatEventHandler threatManager;
	private DangerZoneController dangerZoneController;
	private BrowserResolver insightManager;
	private BlackberryManager blackberryManager;
	private ZPermissionChecker permissionChecker;
	private AccessibilityManager accessibilityManager;

	/**
	 * Shared with ZDetectionInternal through setConfiguration. It also builds most notifications
	 * this class shows; the phishing alert is built inline instead.
	 */
	private final ZipsDetectionConfiguration detectionConfig = new ZipsDetectionConfiguration();

	private TutorialManager tutorialManager;

	private AppRiskManager appRiskManager;

	/**
	 * Last state received from ZDetection. It starts idle with no error and is set to null by a
	 * killing forced logout. Several state steps overwrite its errorState, either to clear an
	 * error before a retry or to force LOGIN_CANCELLED.
	 */
	private DetectionState detectionState = new DetectionState(ZCloudState.NOT_RUNNING, ZEngineState.NOT_DETECTING, ZErrorState.NO_ERROR);

	private SharedPreferences preferences;

	/**
	 * Install referrer client, only used while the device has no auth token.
	 */
	private InstallReferrerClient installReferrerClient;

	/**
	 * referrerReceived gates the UI: initZiap returns LOADING until the install-referrer result
	 * arrives, and it is set true at once when an auth token already exists. usesImei and
	 * hasAuthToken are seeded in initialize() and updated later by the referrer and by
	 * onCloudRunning.
	 */
	private boolean referrerReceived = false;
	private boolean usesImei = false;
	private boolean hasAuthToken = false;

	/**
	 * Filled only from the install referrer, and only while no auth token exists. onCloudRunning
	 * launches intuneReturningPackage after the first login, and shouldShowLogin reads
	 * intuneActivation.
	 */
	private String intuneReturningPackage = "";
	private boolean intuneActivation = false;

	// Threats that currently have a notification
	private List<Threat> threats = new CopyOnWriteArrayList<>();

	// List of currently in-session activities
	private List<Activity> startedActivities = new ArrayList<>();

	// Callback for listening to all of the activity lifecycle events.
	private final ActivityLifecycleCallbacks activityLifecycleCallbacks = new ActivityLifecycleCallbacks() {
		@Override
		public void onActivityDestroyed(Activity activity) { }

		@SuppressWarnings("ConstantConditions")
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			// An activity is handed to blackberryManager only when its device admin is configured
			// and the activity's local class name starts with the package name.
			if (getBlackberryManager() != null && getBlackberryManager().isDeviceAdminConfigured() && activity.getLocalClassName().startsWith(getPackageName())) {
				getBlackberryManager().registerActivity(activity);
			}

			// small displays are locked to portrait
			if (AppUtils.isSmallDisplay(ZipsApp.getInstance().getApplicationContext())) {
				InstallerPreferences.setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle savedInstance) { }

		@SuppressWarnings("ConstantConditions")
		@Override
		public void onActivityStarted(Activity activity) {

			// Permission-check activities are not counted, so showing a permission dialog neither
			// marks the app as foreground nor changes isZipsActivityShowing.
			if(activity instanceof ZPermissionCheckActivity) return;

			// Keeps start order: index 0 is the earliest activity that is still started, and
			// isZipsActivityShowing tests that entry.
			startedActivities.add(activity);

			ZDetectionInternal.applicationMovedToForeground(true);
		}

		@Override
		public void onActivityStopped(Activity activity) {
			// The activity is removed before the checks below, so isZipsActivityShowing and
			// isAppShowing already leave it out. The foreground flag sent to ZDetection is then
			// recomputed from the activities that remain, which gives false once the last one
			// stops.
			startedActivities.remove(activity);
			// show the EULA notification again once the main activity is no longer in front
			if (!isZipsActivityShowing() && eulaManager.shouldShowEulaNotification()) {
				setEulaNotification(true);
			}

			ZDetectionInternal.applicationMovedToForeground(isAppShowing());
		}

		@SuppressWarnings("ConstantConditions")
		@Override
		public void onActivityResumed(Activity activity) {
			// This is an exact class match, so subclasses of ZipsActivity are not handled here.
			if(activity.getClass() == ZipsActivity.class) {
				// Cancels the notification that processOAuthState shows when no host activity was
				// available to start the login.
				setLocaleNotificationEnabled(false);
				BusHelper.postSticky(new ZipsResumedEvent());

				// Threats that are unmitigated and still marked alert-visible get their popup
				// again. clearThreatNotifications below then removes their notifications and
				// empties the list.
				if(threats.size() > 0) {
					for (Threat t : threats) {
						if (!t.isMitigated() && t.isAlertVisible()) {
							ThreatPopupActivity.showThreatPopup(getApplicationContext(), t);
						}
					}
				}

				// Pending tutorials start as soon as the main screen resumes, with the same call
				// the preference listener makes after a download.
				if(tutorialManager.getPendingTutorials(getApplicationContext()).size() > 0) {
					tutorialManager.startTutorial(getApplicationContext(), true);
				}

				clearThreatNotifications();
			}
		}

		@Override
		public void onActivityPaused(Activity activity) {
			// Paused and resumed events are posted sticky, so a subscriber that registers later
			// can still read whether the main screen is in front.
			if(activity.getClass() == ZipsActivity.class) {
				BusHelper.postSticky(new ZipsPausedEvent());
			}
		}
	};

	/**
	 * autoLoginEnabled is cleared when the first auto-login attempt settles or when the
	 * configuration disallows auto-login. permissionResultReceived has three states: null means
	 * the login permissions were never requested, false means a request is outstanding or
	 * READ_PHONE_STATE was refused for good, and true lets initZiap continue.
	 */
	private boolean autoLoginEnabled = true;
	private Boolean permissionResultReceived = null;

	/**
	 * Lazily loaded copy of the stored ignored-URL set. After the first isIgnored or setIgnored
	 * call it stays in memory.
	 */
	private Set<String> ignoredSet = null;

	private void configureStrictMode() {

		// StrictMode is enabled in debug builds only. The VM policy logs a violation when more
		// than five ThreatPopupActivity instances are alive at once.
		if(AppUtils.isDebug()) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().setClassInstanceLimit(ThreatPopupActivity.class, 5).build());

			DisplayMetrics metrics = new DisplayMetrics();

			// Computes the display size in dp. For example, a screen 1080 pixels wide at density
			// 2.625 gives 1080 / 2.625 = 411.4, which rounds to 411dp.
			WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			if (windowManager != null && windowManager.getDefaultDisplay() != null) {
				windowManager.getDefaultDisplay().getMetrics(metrics);
				int heightDP = Math.round(metrics.heightPixels / metrics.density);
				int widthDP = Math.round(metrics.widthPixels / metrics.density);

				String sdk = "SDK = " + Build.VERSION.SDK_INT;
				String width = "Width = " + widthDP + "DP";
				String height = "Height = " + heightDP + "DP";

				AppUtils.logDisplayInfo(getApplicationContext());
			}
		}
	}

	/**
	 * Returns the login integrations to a signed-out state. It drops the sticky locator state,
	 * resets and clears billing, resets and clears the ping session, signs out openIdManager,
	 * resets the locator and clears the inTuneManager state. It is called on auth failure, forced
	 * logout, OAuth errors and a connectivity change while the WIFI_DISCONNECT screen is shown.
	 */
	private void resetAuthManagers() {
		BusHelper.removeSticky(LocatorStateEvent.class);
		subscriptionManager.reset();
		subscriptionManager.clearState();
		pingManager.resetState();
		openIdManager.signOut();

		subscriptionManager.clearState();
		identityManager.reset();
		pingManager.clearSession();
		inTuneManager.clearState();
	}

	/**
	 * Matches on threat type only, so a notified threat counts as still active whenever any active
	 * threat of the same type exists. Returns false for a null threat or for a null or empty list.
	 */
	private boolean containsThreatType(Threat t, List<Threat> list) {
		if(t != null && list != null && list.size() > 0){
			for(Threat i : list) {
				if(t.getThreatType() == i.getThreatType()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Assigned in onCreate before initialize(), so callbacks created during initialization can
	 * reach the application through it.
	 */
	public static ZipsApp getInstance() {
		return instance;
	}

	/**
	 * Shows or hides the notification built by buildLocaleNotification under the fixed id
	 * R.id.qr_code_button, and registers localeReceiver while it is shown. The unregister call is
	 * wrapped in a try because the platform throws when the receiver is not registered.
	 */
	private void setLocaleNotificationEnabled(boolean enabled) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if(notificationManager != null) {
			if(enabled) {
				Notification notification = detectionConfig.buildLocaleNotification(this);
				if (notification != null) {
					notificationManager.notify(R.id.qr_code_button, notification);
				}
				registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
			}
			else {
				try {
					unregisterReceiver(localeReceiver);
				} catch (Exception ignored) {

				}
				notificationManager.cancel(R.id.qr_code_button);
			}
		}
	}

	/**
	 * Returns true once either location permission has been requested at least once, whatever the
	 * answer was. networkCallback uses it to do nothing until location has been asked for.
	 */
	private boolean hasLocationRequested() {
		return ZPermissionChecker.getPermissionRequestCount(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) > 0 ||
				ZPermissionChecker.getPermissionRequestCount(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) > 0;
	}

	@Override
	public void onInstallReferrerServiceDisconnected() {

	}

	private boolean pushTokenHandled = false;

	/**
	 * Called when the referrer service answers. On code 0 the referrer string is read and parsed;
	 * on 1, 2 or 3 only the connection is closed. In every case referrerReceived becomes true and
	 * a state pass is scheduled, which releases the LOADING screen that initZiap holds while
	 * waiting.
	 */
	@Override
	public void onInstallReferrerSetupFinished(int responseCode) {
		String r2 = "onInstallReferrerSetupFinished(): " + responseCode;
		if (responseCode == 0) {
			String s = null;

			try {
				s = installReferrerClient.getInstallReferrer().getInstallReferrer();

				String s3 = "ReferrerDetails: " + s;

				if (!TextUtils.isEmpty(s)) {
					Uri uri;
					// A bare query string cannot be parsed as a URI, so it is prefixed with the
					// https scheme, the package name as host and "/?". For example,
					// "utm_content=zconfig&utm_campaign=t1" becomes a URI whose query is that same
					// text.
					if (!s.startsWith("http")) {
						s = "https://" + getPackageName() + "/?" + s;
					}

					// Decoding runs on the whole string after the prefix is added, so
					// percent-encoded separators inside the referrer become real query delimiters
					// before Uri.parse reads them.
					s = Uri.decode(s);
					uri = Uri.parse(s);

					String s1 = "\tURI: " + uri.getQuery();

					// Each value is read from a utm_ parameter first and falls back to a
					// plain-named parameter when that is empty: utm_content or zconfig, utm_source
					// or acceptor, utm_medium or imei, utm_campaign or tenant.
					s = uri.getQueryParameter("utm_content");

					if (TextUtils.isEmpty(s)) {
						s = uri.getQueryParameter("zconfig");
					}
					String s2 = "\tcontent: " + s;
					StringBuilder sb = new StringBuilder("Content:" + s);

					// The tenant and acceptor are applied only when the content value equals
					// "zconfig", ignoring case.
					if (!TextUtils.isEmpty(s) && TextUtils.equals(s.toLowerCase(), "zconfig")) {

						s = uri.getQueryParameter("utm_source");
						if(TextUtils.isEmpty(s)) {
							s = uri.getQueryParameter("acceptor");
						}

						String medium, tenant, acceptor;

						medium = uri.getQueryParameter("utm_medium");
						if(TextUtils.isEmpty(medium)) {
							medium = uri.getQueryParameter("imei");
						}

						tenant = uri.getQueryParameter("utm_campaign");
						if(TextUtils.isEmpty(tenant)) {
							tenant = uri.getQueryParameter("tenant");
						}

						acceptor = s;

						s = "\tmedium: " + medium;

						s = "\ttenant: " + tenant;

						s = "\tacceptor: " + acceptor;

						sb.append("\n\tAcceptor:").append(acceptor);
						sb.append("\n\tMedium:").append(medium);
						sb.append("\n\tTenant:").append(tenant);

						// usesImei becomes true when the medium contains "imei" in any case, so
						// "IMEI" or "use_imei" sets it and an empty medium clears it.
						// getLoginPermissions then includes READ_PHONE_STATE.
						usesImei = !TextUtils.isEmpty(medium) && medium.toLowerCase().contains("imei");

						ZDetectionInternal.setTenantId(tenant);

						if (!TextUtils.isEmpty(acceptor)) {
							ZipsStatistics.setStat("STAT_REFERRER_ACCEPTOR", "https://" + acceptor.toLowerCase() + "/srx");

							ZDetectionInternal.setAcceptor("https://" + acceptor.toLowerCase() + "/srx");
						}
					}

					// The Intune activation flags are taken from the referrer only while
					// hasAuthToken is false.
					if (!hasAuthToken) {
						intuneActivation = uri.getBooleanQueryParameter("intune_activation", false);
						if (intuneActivation) {
							intuneReturningPackage = uri.getQueryParameter("intune_returning_package");
						}
					}

					ZDetectionInternal.getDebugLogger().logEvent(ZLogLevel.DEBUG, "Referrer: " + sb.toString());
				}

				// The connection is closed after a successful read. If a RemoteException is thrown
				// this line is skipped, and only the flag and the state pass below run.
				installReferrerClient.endConnection();
			} catch (RemoteException e) {
				s = "Exception: " + e;
			}
		} else if (responseCode == 1 || responseCode == 2 || responseCode == 3) {
			try {
				installReferrerClient.endConnection();
			} catch (Exception ignored) {
			}
		}

		referrerReceived = true;

		scheduleStateUpdate();
	}

	/**
	 * One-shot work for the first time this process sees the cloud running, guarded by
	 * pushTokenHandled. It registers a stored push token, completes an activation flow, starts
	 * full threat detection, enables background mode, applies the VPN policy and refreshes app
	 * risk. processCloudState calls it on every pass where the user is logged in, and only the
	 * first of those calls does anything.
	 */
	private void onCloudRunning() {
		if (detectionState != null && detectionState.cloudState == ZCloudState.RUNNING) {
			if (!pushTokenHandled) {
				pushTokenHandled = true;

				String pushToken = ZipsStatistics.getStat("STAT_PUSH_TOKEN");
				if (!TextUtils.isEmpty(pushToken)) {
					ZipsStatistics.setBooleanStat("STAT_PUSH_TOKEN_REGISTERED_V2", true);
					ZDetectionInternal.updatePushToken(getApplicationContext(), pushToken);
				}

				// On the first login after having no token, when shouldShowLogin holds, control
				// returns to the package named by the referrer if there is one. Otherwise the host
				// activity is finished with RESULT_OK. hasAuthToken is then set, so the
				// referrer-driven part of shouldShowLogin turns false.
				if (!hasAuthToken) {
					if (shouldShowLogin()) {
						if (!TextUtils.isEmpty(intuneReturningPackage)) {
							Intent intent = getPackageManager().getLaunchIntentForPackage(intuneReturningPackage);
							if (intent != null) {
								ZipsApp.getInstance().startActivity(intent);
							}
						} else {
							Activity activity = ActivityUtils.getHostActivity();
							if (activity != null) {
								activity.setResult(Activity.RESULT_OK);
								activity.finish();
							}
						}
					}
					hasAuthToken = true;
				}

				ZDetection.detectAllThreats(ZipsApp.getInstance().getApplicationContext(), ZipsApp.getInstance().getThreatManager());

				ZDetectionInternal.setBackgroundMode(getApplicationContext(), true);

				VpnUtil.applyPolicy(getApplicationContext());

				appRiskManager.refresh();
			}
		}
	}

	/**
	 * Danger zones count as enabled only when the device supports them and the stat is set. A new
	 * sticky DangerZoneStateEvent is posted only when none exists yet or the value changed, so
	 * repeated calls do not notify subscribers again.
	 */
	private void updateDangerZoneState() {
		boolean isDangerZoneEnabled = AppUtils.isDangerZoneSupported(getApplicationContext()) && ZipsStatistics.getBooleanStat("STAT_DANGERZONE_ENABLED", false);
		DangerZoneStateEvent previousState = BusHelper.getSticky(DangerZoneStateEvent.class);
		if (previousState == null || isDangerZoneEnabled != previousState.isEnabled()) {
			BusHelper.postSticky(DangerZoneStateEvent.create(isDangerZoneEnabled));
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(final IntuneStateEvent e) {
		// The state pass is skipped while detectionState is null after a killing forced logout.
		String s = "onEvent:" + e.toString();
		if (detectionState != null) {
			scheduleStateUpdate();
		}
	}

	/**
	 * Bus event handler for billing manager related events
	 */
	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void onEvent(final BillingState e) {
		// This is a sticky subscription, so registering in initialize() delivers any stored
		// BillingState at once. That is why handler must exist before BusHelper.register runs.
		String s = "onEvent:" + e.toString();
		scheduleStateUpdate();
	}

	@Subscribe(threadMode = ThreadMode.BACKGROUND)
	public void onEvent(final ClearLogsEvent e) {
		String s = "onEvent:" + e.toString();
		// Runs on a background thread because it deletes the threat rows through the content
		// resolver. The toast is posted to handler so that it is shown from the main thread.
		getContentResolver().delete(ZDetectionProvider.getContentUriThreats(getApplicationContext()), null, null);
		handler.post(() -> Toast.makeText(getApplicationContext(), R.string.clear_logs_success, Toast.LENGTH_SHORT).show());
	}

	/**
	 * Bus event handler for processing EulaAccepted event
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(final EulaAcceptedEvent e) {
		String s = "onEvent:" + e.toString();
		// Removes the EULA reminder before re-running the state chain, whose first step checks
		// requiresEulaAcceptance again.
		setEulaNotification(false);
		scheduleStateUpdate();
	}

	/**
	 * Bus event handler for processing EulaDeclined event
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(final EulaDeclinedEvent e) {
		String s = "onEvent:" + e.toString();

		// Declining ends the process: detection is stopped if it had started, and the EULA
		// notification is removed before System.exit(0).
		if (ZDetectionInternal.hasZDetectionStarted()) {
			ZDetectionInternal.stopAllDetection();
		}

		setEulaNotification(false);

		System.exit(0);
	}

	@Subscribe(threadMode = ThreadMode.POSTING)
	public void onEvent(ForcedLogoutEvent e) {
		String s = "onEvent:" + e.toString();

		// POSTING mode runs this on the thread that posted the event, for example the ZDetection
		// logout callback. Finishing the host activity is therefore pushed onto that activity's UI
		// thread.
		ZDetectionInternal.stopAllDetection(e.isKillApp());

		resetAuthManagers();

		// With isKillApp, the package installer is disabled and detectionState is set to null, so
		// getDetectionState falls back to ZDetectionInternal. Otherwise the cloud state drops to
		// NOT_RUNNING, the engine state is kept, the error is cleared and the chain runs again.
		if (e.isKillApp()) {
			ZLog.i("\tKilling the whole application since the server logged us out. ");
			Activity activity = ActivityUtils.getHostActivity();
			if(activity != null) {
				activity.runOnUiThread(() -> activity.finish());
			}

			ZipsPackageInstaller.setEnabled(false);
			detectionState = null;
		}
		else {
			ZLog.i("\tResetting the states to default. Not killing the zIPS app. ");
			detectionState = new DetectionState(ZCloudState.NOT_RUNNING,
					detectionState != null ? detectionState.engineState : ZEngineState.NOT_DETECTING,
					ZErrorState.NO_ERROR);
			scheduleStateUpdate();
		}
	}

	/**
	 * Bus event handler for processing LoginRequestEvent event
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(final LoginRequestEvent e) {
		String s = "onEvent:" + e.toString();

		// A login starts only while the cloud is NOT_RUNNING. Any other cloud state means a login
		// or a session is already in progress, and the request is ignored.
		if (detectionState.cloudState != ZCloudState.NOT_RUNNING) {
			s = "ZCloud state: " + detectionState.cloudState + " is already doing something. No need to login again.";
		} else {
			// remove the saved response before calling the login request
			BusHelper.removeSticky(OAuthResultEvent.class);

			PreferenceStore.putStringPref("activation_method", "ACTIVATION_PING");

			ZDetectionInternal.loginForPing(getApplicationContext(), e.getServerUrl(), e.getAccessToken(), e.getUserName(), e.getAuthType(), e.getIdToken(), e.getTenantId());
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(final AccountEvent e) {
		String s = "onEvent:" + e.toString();
		throw new NullPointerException();
	}

	/**
	 * Bus event handler for processing OAuthResultEvent event
	 */
	@Subscribe(priority = 1, threadMode = ThreadMode.MAIN)
	public void onEvent(final OAuthResultEvent e) {
		// Priority 1 makes this run before lower-priority subscribers to the same event. On error,
		// a missing user info triggers another fetch, and any other error resets the auth managers
		// and shows LOGIN. On success with no email but valid ping tokens, the token is
		// introspected. On success with an id token, an email and a stored locator response, a
		// LoginRequestEvent is posted.
		String s = "onEvent: " + e;

		OAuthResultEvent.OAuthRequestType oauthRequestType;

		oauthRequestType = (e.getRequestType());

		if (e.hasError()) {
			String error = "\tError: " + e.getDetail();
			if (oauthRequestType == OAuthResultEvent.OAuthRequestType.USER_INFO &&
					e.getError() == OAuthResultEvent.OAuthError.USER_INFO_MISSING) {
				BusHelper.removeSticky(OAuthResultEvent.class);
				pingManager.fetchUserInfo();
			}
			else {
				resetAuthManagers();
				BusHelper.postSticky(SetUiEvent.LOGIN);
			}
		} else {
			BusHelper.removeSticky(OAuthResultEvent.class);

			if (TextUtils.isEmpty(e.getEmail()) && pingManager.hasValidTokens()) {
				pingManager.introspectToken();
			}
			else if (!TextUtils.isEmpty(e.getIdToken()) && identityManager.getLastResponse() != null && !TextUtils.isEmpty(e.getEmail())) {
				LocatorAuthMethod authMethod = identityManager.getLastResponse().getDefaultAuthMethod();

				// The locator response supplies the acceptor and the tenant, and its default auth
				// method supplies the id attribute. The event supplies the account id, the id
				// token and the email.
				BusHelper.post(LoginRequestEvent.create(
						identityManager.getLastResponse().getAcceptor(),
						e.getAccountId(),
						e.getIdToken(),
						authMethod.getAttribute("id"),
						e.getEmail(),
						identityManager.getLastResponse().getTenantId()));
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.BACKGROUND)
	public void onEvent(final OAuthStateEvent e) {
		String s = "onEvent: " + e;
		// Runs on a background thread, which is fine because the handler queues the pass to its
		// own looper. A pass is scheduled only while there is no detection error, so OAuth
		// progress does not replace an error screen.
		if (detectionState != null && detectionState.errorState == ZErrorState.NO_ERROR) {
			scheduleStateUpdate();
		}
	}

	@Subscribe(threadMode = ThreadMode.BACKGROUND)
	public void onEvent(RefreshThreatEvent events) {
		// Reconciles the notified threats with ZDetection's active list. With no active threats,
		// all notifications are cleared. Otherwise a notified threat leaves the list when no
		// active threat shares its type, and notifications are cleared only if the list ends up
		// empty. For example, notified [A, B] with only A's type active leaves [A].
		String s = "onEvent:" + events.toString();
		List<Threat> activeThreats = new ZThreatDisposition(getApplicationContext()).getActiveThreats();
		if(activeThreats.size() == 0) {
			if(threats.size() > 0) {
				clearThreatNotifications();
				threats.clear();
			}
		}
		else {
			// look for inactive threats
			for (Threat t : new ArrayList<>(threats)) {
				if (!containsThreatType(t, activeThreats)) {
					threats.remove(t);
				}
			}

			if (threats.size() == 0) {
				clearThreatNotifications();
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(final ConnectivityEvent e) {
		String s = "onEvent:" + e.toString();

		SetUiEvent state = BusHelper.getSticky(SetUiEvent.class);

		// WIFI_DISCONNECT is the screen processSubscriptionState returns when activation needs
		// mobile data while Wi-Fi is connected. A connectivity change while that screen is shown
		// resets auth state and re-runs the chain.
		if (state == SetUiEvent.WIFI_DISCONNECT) {
			resetAuthManagers();

			scheduleStateUpdate();
		}
	}

	/**
	 * Bus event handler for links the app was opened with.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(final ZipsIntent e) {

		Uri data = e.getData();
		ZipsLinkParser uri = new ZipsLinkParser(e.getIntent());

		String s = "onEvent:" + e.toString();

		s = "\tisLoginUri: " + uri.isLoginUri();
		s = "\tisActivationUri: " + uri.isActivationUri();

		// An activation link is posted sticky as the parser itself, which makes processCloudState
		// return LOGIN while it stays stored. When the user is already logged in, LOGIN is posted
		// at once and no pass is scheduled.
		if(uri.isActivationUri()) {
			BusHelper.postSticky(uri);
			boolean isLoggedIn = ZDetectionInternal.isLoggedIn();
			s = "\tisLoggedIn(): " + isLoggedIn;

			if(isLoggedIn) {
				BusHelper.postSticky(SetUiEvent.LOGIN);
				return;
			}
		}
		else if(uri.isLoginUri()) {
			// A login link signs in with the link path as the activation token, unless the user is
			// already logged in. An OAuth response link is forwarded as an OAuthIntentEvent. Both
			// cases return without a state pass; activation links when logged out and links of no
			// known kind fall through to it.
			if(!ZDetectionInternal.isLoggedIn()) {
				PreferenceStore.putStringPref("activation_method", "ACTIVATION_SUBSCRIPTION");
				ZDetectionInternal.loginWithActivationToken(getApplicationContext(), uri.getPath(), uri.getAcceptorUrl());
			}
			return;
		}
		else if(uri.isOAuthResponseUri()) {
			if(!ZDetectionInternal.isLoggedIn()) {
				BusHelper.post(OAuthIntentEvent.create(e.getIntent()));
			}
			return;
		}

		scheduleStateUpdate();
	}

	/**
	 * Receives the results of the checker that initZiap or trmCallback started. Without an auth
	 * token, a never-ask-again answer for READ_PHONE_STATE keeps permissionResultReceived false
	 * and schedules nothing, so initZiap keeps showing LOADING. Otherwise notification 33 is
	 * cancelled when nothing was denied, the VPN policy is applied when the mock VPN permission
	 * was granted, the package installer is enabled when a storage permission was granted, and the
	 * chain runs again.
	 */
	@Override
	public void onPermissionResult(List<String> granted, List<String> denied, List<String> dontAsk) {
		String s = "onPermissionResult() granted=" + granted.size() + " denied=" + denied.size() + " dontask=" + dontAsk.size();

		if(!ZDetectionInternal.hasAuthToken(getApplicationContext()) && dontAsk.contains(Manifest.permission.READ_PHONE_STATE)) {
			permissionResultReceived = false;
		}
		else {

			if (denied.size() == 0) {
				cancelNotification(33);
			}

			if (granted.contains("prinevia.mock.permission.localvpn")) {
				VpnUtil.applyPolicy(getApplicationContext());
			}

			if (AppUtils.isPackageInstallerSupported(getApplicationContext()) && (granted.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE) || granted.contains(Manifest.permission.READ_EXTERNAL_STORAGE))) {
				ZipsPackageInstaller.setEnabled(true);
			}

			permissionResultReceived = true;

			scheduleStateUpdate();
		}
	}

	/**
	 * Callback for handling notifications from ZDetection with update on the current DetectionState.
	 * Stores the new state, posts it on the bus and re-evaluates the UI state.
	 */
	@Override
	public void onStateChanged(DetectionState previous, DetectionState current) {
		String s = "onStateChanged(+" + previous + "," + current + ")";

		// A null current state still overwrites detectionState, but nothing is posted or scheduled
		// for it.
		detectionState = current;

		if (detectionState != null) {
			BusHelper.postSticky(DetectionStateChangedEvent.create(detectionState, previous));
			scheduleStateUpdate();
		}
	}

	public boolean hasLocationPermission() {
		// Either the coarse or the fine location permission counts as granted.
		return ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	private boolean initialized = false;

	public void initialize() {
		// Runs at most once successfully: initialized is set only at the very end, and any
		// exception leaves it false so that the next call starts again from the top.
		String s = "initialize()" + initialized;

		if (!initialized) {
			try {

				ZDetectionInternal.setAppContext(getApplicationContext());

				handler = new StateHandler();

				accessibilityManager = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
				identityManager = new LocatorManager(getApplicationContext());
				eulaManager = new EulaManager(ZipsApp.this.getApplicationContext());
				subscriptionManager = new BillingManagerImpl();
				pingManager = new PingManager(getApplicationContext());
				openIdManager = new ZipsAuthManager(getApplicationContext());
				inTuneManager = new IntuneTokenManager(getApplicationContext());
				dangerZoneController = new DangerZoneManager(this.getApplicationContext());
				insightManager = new BrowserResolver(getApplicationContext());
				blackberryManager = new BlackberryManager(this);
				tutorialManager = new TutorialManager();
				appRiskManager = new AppRiskManager(getApplicationContext());

				usesImei = AppUtils.usesImei(getApplicationContext());
				hasAuthToken = ZDetectionInternal.hasAuthToken(getApplicationContext());

				// Registration can deliver the sticky BillingState at once, and its handler calls
				// scheduleStateUpdate. That is why handler and the managers are created above,
				// before this call.
				BusHelper.register(this);

				// With a stored token, the UI starts on LOADING instead of having no screen.
				if (hasAuthToken) {
					BusHelper.postSticky(SetUiEvent.LOADING);
				}

				// An idle initial state is posted only when none is sticky yet, so it never
				// replaces a real stored state.
				if (BusHelper.getSticky(DetectionStateChangedEvent.class) == null) {

					DetectionState initialState = new DetectionState(ZCloudState.NOT_RUNNING, ZEngineState.NOT_DETECTING, ZErrorState.NO_ERROR);

					BusHelper.postSticky(DetectionStateChangedEvent.create(initialState, initialState));
				}

				// Loads the ZipsActivity class early.
				ZipsActivity.doNothing();

				configureStrictMode();

				threatManager = new ThreatEventHandler(this);
				serviceWatcher = new WifiStateMonitor(this);
				permissionChecker = new ZPermissionChecker(getApplicationContext(), false);

				if (!AppUtils.isPackageInstallerSupported(getApplicationContext())) {
					ZipsPackageInstaller.setEnabled(false);
				}

				registerActivityLifecycleCallbacks(activityLifecycleCallbacks);

				ZDetection.setLogLevel(this.getApplicationContext(), ZLogLevel.DEBUG);
				ZDetectionInternal.setLogLimit(this.getApplicationContext(), 150);

				ZDetectionInternal.initializeWorkManager(getApplicationContext());

				ZDetectionInternal.addOnServerLogoutCallback(logoutCallback);
				ZDetectionInternal.addSubscriptionChangedCallback(subscriptionChangedCallback);
				ZDetectionInternal.addDeviceAdminCallback(deviceAdminCallback);
				ZDetectionInternal.addZVpnCallback(zVpnCallback);
				ZDetectionInternal.addTrmback(trmCallback);
				ZDetectionInternal.addNetworkCallback(networkCallback);
				ZDetectionInternal.addPermissionRequiredCallback(permissionRequiredCallback);

				ZDetectionInternal.addPhishingAlertCallback(phishingAlertCallback);
				ZDetectionInternal.addThreatCallback(threatManager);
				ZDetectionInternal.addThreatMitigationCallback(threatManager);

				ZDetectionInternal.setConfiguration(detectionConfig);
				ZDetectionInternal.addDetectionStateCallback(ZipsApp.getInstance(), false);
				ZDetectionInternal.addVpnNotificationCallback(vpnNotificationCallback);

				preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

				// The referrer is queried only on devices without an auth token. startConnection
				// answers asynchronously through onInstallReferrerSetupFinished, and until then
				// initZiap holds LOADING.
				if (!ZDetectionInternal.hasAuthToken(getApplicationContext())) {

					referrerReceived = false;

					installReferrerClient = InstallReferrerClient.newBuilder((Context) this).build();

					installReferrerClient.startConnection((InstallReferrerStateListener) this);
				} else {
					referrerReceived = true;
				}

				initialized = true;

			} catch (Exception e) {
				String message = "\tException: " + e;
				initialized = false;
			}
		}
	}

	/**
	 * Permission overrides
	 */
	@Override
	public Intent getJustificationIntent() {
		// The permission checkers open this activity to explain a request. The VPN, device admin
		// and network paths reuse it as well.
		return new Intent(getApplicationContext(), PermissionJustificationActivity.class);
	}

	private final PermissionRequiredCallback permissionRequiredCallback = new PermissionRequiredCallback() {
		@Override
		public void onPermissionsRequired(String... permissions) {
			// Keeps only the requested permissions that are declared in the manifest or use the
			// mock prefix, then runs one checker over them. The local VPN permission is included
			// only until its justification has been shown. Any other permission is always
			// included, but only one that was never requested before turns on the justification
			// screen. For example, with P1 never requested and P2 requested once, both are
			// requested with the justification; if both were requested before, they are requested
			// without it.
			ZPermissionChecker permissionChecker = new ZPermissionChecker(ZipsApp.getInstance().getApplicationContext(), false);

			ArrayList<String> allPermissions = permissionChecker.getPermissionsFromManifest();
			List<String> requiredPermissions = new ArrayList<>();

			for (String permission : permissions) {
				if (allPermissions.contains(permission) || permission.startsWith("prinevia.mock")) {
					if (TextUtils.equals(permission, "prinevia.mock.permission.localvpn")) {
						// the VPN justification is only shown once
						if (ZipsStatistics.getBooleanStat("STAT_VPN_JUSTIFICATION_SHOWN", false)) {
							continue;
						}

						if (!requiredPermissions.contains(permission)) {
							requiredPermissions.add(permission);
						}
					}
					else {
						if (!requiredPermissions.contains(permission)) {
							requiredPermissions.add(permission);
						}

						if (ZPermissionChecker.getPermissionRequestCount(getApplicationContext(), permission) > 0) {
							continue;
						}
					}

					permissionChecker.setAlwaysShowJustification(true);
				}
			}

			if(!requiredPermissions.isEmpty()) {
				permissionChecker.checkPermissions(new ZPermissionResultIF() {
					@Override
					public Intent getJustificationIntent() {
						// The justification intent is returned only when a permission above turned
						// the flag on; otherwise this returns null and no justification is shown.
						if (permissionChecker.getAlwaysShowJustification()) {
							return ZipsApp.getInstance().getJustificationIntent();
						} else {
							return null;
						}
					}

					@Override
					public void onPermissionResult(List<String> granted, List<String> denied, List<String> dontask) {

						if (granted != null) {
							for (String s : granted) {
							}
						}

						if (denied != null) {
							for (String s : denied) {
							}
						}

						if (dontask != null) {
							for (String s : dontask) {
							}
						}
					}
				}, requiredPermissions);
			}
		}
	};

	public boolean isAppShowing() {
		// True while any counted activity is between onStart and onStop.
		String s = "isAppShowing():" + (startedActivities.size() > 0);
		return startedActivities.size() > 0;
	}

	public boolean shouldShowLogin() {
		// True when the sticky intent is marked as an Intune activation. It is also true for a
		// referrer-driven activation until the first login sets hasAuthToken, and false in all
		// other cases.
		ZipsIntent zipsIntent = BusHelper.getSticky(ZipsIntent.class);

		if (zipsIntent != null && zipsIntent.isInTuneActivation()) {
			return true;
		}

		if (intuneActivation) {
			return !hasAuthToken;
		}

		return false;
	}

	public boolean isZipsActivityShowing() {
		String s = "isAppShowing():" + (startedActivities.size() > 0);
		// Only the earliest activity that is still started counts, so a ZipsActivity started on
		// top of another activity does not make this true.
		return startedActivities.size() > 0 && (startedActivities.get(0) instanceof ZipsActivity);
	}

	public void scheduleStateUpdate() {
		// Coalesces bursts of requests: a queued MSG_INIT absorbs new ones, so several events in
		// one main-loop turn cause a single pass. It can be called from background threads because
		// the message is queued to the handler's looper.
		if (!handler.hasMessages(StateHandler.MSG_INIT)) {
			handler.sendEmptyMessage(StateHandler.MSG_INIT);
		}
	}

	public boolean isAccessibilityEnabled() {
		return accessibilityManager.isEnabled();
	}

	public void announceForAccessibility(String text) {
		// Sends a TYPE_ANNOUNCEMENT event only when accessibility is on, so screen readers speak
		// the text.
		if (accessibilityManager.isEnabled()) {
			AccessibilityEvent event = AccessibilityEvent.obtain();
			event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
			event.setPackageName(getPackageName());
			event.getText().add(text);
			accessibilityManager.sendAccessibilityEvent(event);
		}
	}

	public DetectionState getDetectionState() {
		// Falls back to ZDetectionInternal's current state when a killing forced logout has set
		// detectionState to null.
		return detectionState == null ? ZDetectionInternal.getCurrentDetectionState() : detectionState;
	}

	// Accessor to the DangerZoneManager.
	//
	public DangerZoneController getDangerZoneController() {
		return dangerZoneController;
	}

	/**
	 * Public accessor for the internal controller for the End User License Agreement functionality and whether or not
	 * the current user has accepted.
	 */
	public EulaProvider getEulaManager() {
		return eulaManager;
	}

	/**
	 * Public accessor for the internal controller for the InTune integration.
	 */
	public IntuneTokenManager getInTuneManager() {
		return inTuneManager;
	}

	/** Public accessor for the internal controller for the locator service. */
	public LocatorManager getLocatorManager() { return identityManager; }

	/** Public accessor for the internal controller for the Blackberry integration. */
	public BlackberryManager getBlackberryManager() {
		return blackberryManager;
	}

	List<String> getLoginPermissions() {
		// The list holds READ_PHONE_STATE only when the manifest declares it, usesImei is set, no
		// auth token exists and inTuneManager is not an admin. In every other case the list is
		// empty.
		List<String> permissionList = new ArrayList<>();

		if(getInstance().permissionChecker.getPermissionsFromManifest().contains(Manifest.permission.READ_PHONE_STATE)) {
			permissionList.add(Manifest.permission.READ_PHONE_STATE);
		}

		if (getInstance().usesImei && !ZDetectionInternal.hasAuthToken(getInstance().getApplicationContext())) {
		}
		else {
			permissionList.remove(Manifest.permission.READ_PHONE_STATE);
		}

		if(getInstance().inTuneManager.isIntuneAdmin()) {
			permissionList.remove(Manifest.permission.READ_PHONE_STATE);
		}

		return permissionList;
	}

	List<String> getRequiredPermissions() {
		// Builds the runtime permissions that trmCallback requests. Storage is included only while
		// APK_SUSPECTED is collected and its severity is not HIDDEN. At most one location
		// permission is added, fine in preference to coarse. The mock local VPN permission is
		// added under the auto-start conditions below.
		List<String> permissionList = new ArrayList<>();

		ArrayList<String> permissions = permissionChecker.getPermissionsFromManifest();

		if(permissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			ZipsStatistics zipsStatistics = ZipsStatistics.getInstance(getApplicationContext());
			if (zipsStatistics.getCollectStat(ThreatType.APK_SUSPECTED) && ZDetectionInternal.getThreatSeverity(ThreatType.APK_SUSPECTED) != ThreatSeverity.HIDDEN) {
				permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			else {
				permissionList.remove(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
		}

		// From API 23, a declared location permission is always requested. Below that, it is
		// requested only when danger zones are supported and enabled, or when
		// STAT_LOCATION_REQUIRED is set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (permissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
				permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
			} else if (permissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
				permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
			}
		}
		else {
			if (AppUtils.isDangerZoneSupported(ZipsApp.getInstance().getApplicationContext()) && ZipsStatistics.getBooleanStat(ZipsApp.getInstance().getApplicationContext(), "STAT_DANGERZONE_ENABLED", false) ||
				ZipsStatistics.getBooleanStat(ZipsApp.getInstance().getApplicationContext(), "STAT_LOCATION_REQUIRED", false)) {

				if (permissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
					permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
				} else if (permissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
					permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
				}
			}
		}

		// The VPN entry is added when any of the three auto-start signals holds and either
		// auto-start is on or the justification was never shown. For example, with only
		// STAT_VPN_IN_TRM_RESPONSE true and the justification already shown, it is not added; if
		// the justification has not been shown yet, it is added.
		boolean shouldAutoStndStart = ZipsStatistics.getBooleanStat("STAT_VPN_TUNNEL_IN_TRM_RESPONSE", false) ||
				 					  ZipsStatistics.getBooleanStat("STAT_VPN_IN_TRM_RESPONSE", false) ||
									  VpnUtil.shouldAutoStart();

		if(shouldAutoStndStart && (VpnUtil.shouldAutoStart() || !ZipsStatistics.getBooleanStat("STAT_VPN_JUSTIFICATION_SHOWN", false))) {
			permissionList.add("prinevia.mock.permission.localvpn");
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String s = "\trequiredPermissions: " + String.join(", ", permissionList);
		}

		return permissionList;
	}

	/** Public accessor for the internal controller for the Site-Insight feature. */
	public BrowserResolver getInsightManager() {
		return insightManager;
	}

	/**
	 * Public accessor for the internal controller for the Subscription Management.
	 */
	public BillingManager getSubscriptionManager() {
		return subscriptionManager;
	}
	/**
	 * Public accessor for the internal event handler for the ZDetection callbacks.
	 */
	public ThreatEventHandler getThreatManager() {
		return threatManager;
	}

	/**
	 * Public accessor for the TutorialManager instance
	 */
	public TutorialManager getTutorialManager() {
		return tutorialManager;
	}

	public AppRiskManager getAppRiskManager() {
		return appRiskManager;
	}

	@Override
	protected void attachBaseContext(Context base) {
		// MultiDex has to be installed before classes from secondary dex files are loaded, which
		// is why it runs ahead of super.attachBaseContext.
		MultiDex.install(base);
		super.attachBaseContext(base);
	}

	/**
	 * Main application lifecycle hooks.
	 */
	@Override
	public void onCreate() {
		String s = "onCreate(): " + android.os.Process.myPid();

		/*
		 * Assign the global variables
		 */
		instance = this;
		// instance is assigned before super.onCreate and initialize(), so getInstance works inside
		// callbacks triggered during setup.
		super.onCreate();

		initialize();
	}

	public void showIntentNotification(Intent intent) {
		// Uses R.layout.zips_tutorial as a fixed notification id. A new intent notification
		// replaces the previous one, and cancelNotification with that id removes it.
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if(notificationManager != null) {
			Notification notification = detectionConfig.buildIntentNotification(this, intent);
			if(notification != null) {
				notificationManager.notify(R.layout.zips_tutorial, notification);
			}
		}
	}

	public void setEulaNotification(boolean enabled) {
		// Shows or removes the EULA reminder under R.id.eula_accept. While it is shown,
		// localeReceiver is registered so that a language change rebuilds it.
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if(notificationManager != null) {
			if(enabled) {
				Notification notification = detectionConfig.buildEulaNotification(this, getString(R.string.app_name),
						getString(R.string.prinevia_s_eula_must_be_accepted_), true);
				if (notification != null) {
					notificationManager.notify(R.id.eula_accept, notification);
				}
				registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
			}
			else {
				try {
					unregisterReceiver(localeReceiver);
				} catch (Exception ignored) {

				}
				notificationManager.cancel(R.id.eula_accept);
			}
		}
	}

	// Token of the phishing alert notification currently shown, matched against the whitelist action
	private String phishingAlertToken;

	/**
	 * Acts only on a broadcast that carries the current token, and clears the token at once, so a
	 * second tap or an intent from an older notification does nothing. It then whitelists the URL
	 * in the VPN service, removes notification 2875 and unregisters both receivers.
	 */
	private final BroadcastReceiver whitelistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String token = intent.getStringExtra("com.prinevia.phishing_alert.token");
			if (phishingAlertToken == null || !phishingAlertToken.equals(token)) {
				return;
			}
			phishingAlertToken = null;

			String url = intent.getStringExtra(Intent.EXTRA_TEXT);

			ZVpnService.whitelistUrl(context, url);

			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			if(notificationManager != null) {
				notificationManager.cancel(2875);
			}

			unregisterReceiver(whitelistReceiver);
			unregisterReceiver(okReceiver);
		}
	};

	/**
	 * Handles both the OK action and the dismissal of the notification: it removes the
	 * notification and unregisters both receivers. phishingAlertToken stays set until the next
	 * alert replaces it.
	 */
	private final BroadcastReceiver okReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			if(notificationManager != null) {
				notificationManager.cancel(2875);
			}

			unregisterReceiver(whitelistReceiver);
			unregisterReceiver(okReceiver);
		}
	};

	private final VpnNotificationCallback vpnNotificationCallback = new VpnNotificationCallback() {
		// Supplies the VPN notification from detectionConfig whenever ZDetection asks for one.
		@Override
		public Notification onVpnNotificationRequired(Context context) {
			return detectionConfig.buildVpnNotification(context);
		}
	};

	public boolean isIgnored(String url) {
		// Loads the stored set into a new HashSet on first use, because the set returned by
		// SharedPreferences must not be modified. Later calls read only the in-memory copy.
		if(ignoredSet == null) {
			ignoredSet = new HashSet<>(preferences.getStringSet("ignored_set", new HashSet<>()));
		}

		String s = "isIgnored(" + url + "): set=" + Arrays.toString(ignoredSet.toArray());
		return ignoredSet.contains(url);
	}

	public void setIgnored(String url) {
		// A URL already in the set is ignored. A new URL is added in memory, and the whole set is
		// written back with apply(), which persists asynchronously.
		if(ignoredSet == null) {
			ignoredSet = new HashSet<>(preferences.getStringSet("ignored_set", new HashSet<>()));
		}

		String s = "setIgnored(" + url + "): set=" + Arrays.toString(ignoredSet.toArray());

		if(!ignoredSet.contains(url)) {
			ignoredSet.add(url);
			s = "\tSaving: " + Arrays.toString(ignoredSet.toArray());
			preferences.edit().putStringSet("ignored_set", ignoredSet).apply();
		}
	}

	public void cancelNotification(int id) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if(notificationManager != null) {
			notificationManager.cancel(id);
		}
	}

	public void showThreatAlert(Threat threat) {
		// Shows a popup when the main screen is in front. Otherwise it posts a notification and
		// keeps the threat in threats, so that onActivityResumed can show its popup later.
		if(isZipsActivityShowing()) {
			ThreatPopupActivity.showThreatPopup(getApplicationContext(), threat);
		}
		else {
			notifyThreat(threat);
		}
	}

	public void notifyThreat(Threat threat) {
		// The threat's internal id is also its notification id, so a later notify with the same id
		// replaces the earlier notification. The threat is inserted at the front of threats.
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if(notificationManager != null) {
			notificationManager.notify(threat.getThreatInternalID(), detectionConfig.buildThreatNotification(getApplicationContext(), threat));
			threats.add(0, threat);
		}
	}

	public void removeThreatNotification(Threat threat) {
		// Finds the stored threat by UUID to cancel its notification, then removes the given
		// instance from threats.
		boolean needsRemove = false;
		for (Threat t : threats) {
			if (TextUtils.equals(t.getThreatUUID(), threat.getThreatUUID())) {
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				if(notificationManager != null) {
					notificationManager.cancel(threat.getThreatInternalID());
				}
				needsRemove = true;
				break;
			}
		}

		if(needsRemove) {
			threats.remove(threat);
		}
	}

	public void clearThreatNotifications() {
		// Cancels the notification of each threat in the list, then empties the list.
		// Notifications for threats that are not in the list stay posted.
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		for (Threat t : threats) {
			if(notificationManager != null) {
				notificationManager.cancel(t.getThreatInternalID());
			}
		}

		threats.clear();
	}

	// Callback for the URL alerts of the phishing protection. Opens the URL check activity where possible,
	// otherwise shows a notification with whitelist and ok actions.
	//
	private final PhishingAlertCallback phishingAlertCallback = new PhishingAlertCallback() {
		@Override
		public void onPhishingAlert(String url) {
			// Below API 29, when SIUrlCheckActivity is enabled, the URL check screen opens
			// directly, flagged as an already detected URL. From API 29 on, or when that activity
			// is disabled, a high-importance notification with whitelist and OK actions is shown
			// instead.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && InstallerPreferences.isActivityEnabled(SIUrlCheckActivity.class)) {
				Intent intent = new Intent(ZipsApp.this, SIUrlCheckActivity.class);
				intent.putExtra(Intent.EXTRA_TEXT, url);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("com.prinevia.phishing.already_detected", true);
				startActivity(intent);
			} else {
				// Both receivers are registered for each alert, and whichever action fires
				// unregisters both of them.
				registerReceiver(whitelistReceiver, new IntentFilter("com.prinevia.phishing_alert.whitelist"));
				registerReceiver(okReceiver, new IntentFilter("com.prinevia.phishing_alert.ok"));

				// Notifications need a channel from API 26. Creating a channel that already exists
				// only updates its name and description, so doing this for every alert is
				// harmless.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					CharSequence name = getString(R.string.site_insight_title);
					String description = getString(R.string.site_insight_title);
					int importance = NotificationManager.IMPORTANCE_HIGH;
					NotificationChannel channel = new NotificationChannel("com.prinevia.phishing_alert", name, importance);
					channel.setDescription(description);
					NotificationManager notificationManager = getSystemService(NotificationManager.class);
					if (notificationManager != null) {
						notificationManager.createNotificationChannel(channel);
					}
				}

				// A fresh random token for each alert ties the whitelist action to this
				// notification only.
				phishingAlertToken = UUID.randomUUID().toString();

				Intent whitelist = new Intent("com.prinevia.phishing_alert.whitelist");
				whitelist.setPackage(getPackageName());
				whitelist.putExtra(Intent.EXTRA_TEXT, url);
				whitelist.putExtra("com.prinevia.phishing_alert.token", phishingAlertToken);

				// Both PendingIntents use request code 2876 but different actions, so they stay
				// distinct. FLAG_CANCEL_CURRENT replaces the ones left from a previous alert.
				PendingIntent whitelistClick = PendingIntent.getBroadcast(ZipsApp.this, 2876,
						whitelist, PendingIntent.FLAG_CANCEL_CURRENT);

				Intent ok = new Intent("com.prinevia.phishing_alert.ok");
				ok.setPackage(getPackageName());

				PendingIntent okClick = PendingIntent.getBroadcast(ZipsApp.this, 2876,
						ok, PendingIntent.FLAG_CANCEL_CURRENT);

				String title = getString(R.string.site_insight_threat_title);

				// The colon of the scheme separator is removed, then text longer than 40
				// characters is cut. For example, a 52-character message becomes its first 40
				// characters plus " ...", 44 characters in all. The cut text is then wrapped in
				// red font markup and placed into the message resource.
				String message = url.trim().replace("://", "//");
				String text;

				if (message.length () > 40) {
					text = TextUtils.substring(message, 0, 40) + " ...";
				} else {
					text = message;
				}

				text = "<font color=\"red\">" + text + "</font>";
				Spanned textSpan = Html.fromHtml(getString(R.string.site_insight_notification_message, text));

				NotificationCompat.Builder builder = new NotificationCompat.Builder(ZipsApp.this, "com.prinevia.phishing_alert");

				builder.setPriority(1);

				builder.setCategory("msg");
				builder.setShowWhen(false);
				builder.setTicker((CharSequence) title);

				builder.setContentTitle(title);

				builder.setWhen(0L);

				NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
				style.bigText(textSpan);
				builder.setStyle(style);

				builder.setContentText(textSpan);

				// The whitelist action is offered unless STAT_PHISHING_ACTION_BLOCK is set; the OK
				// action is always offered.
				if(!ZipsStatistics.getBooleanStat("STAT_PHISHING_ACTION_BLOCK", false)) {
					builder.addAction(R.drawable.ic_running_notification, getString(R.string.site_insight_whitelist), whitelistClick);
				}

				builder.addAction(R.drawable.ic_running_notification, getString(R.string.ok), okClick);

				// Swiping the notification away sends the OK broadcast, so the receivers are
				// unregistered in that case too.
				builder.setDeleteIntent(okClick);

				builder.setSmallIcon(R.drawable.ic_running_notification);

				Notification notification = builder.build();

				// Uses the fixed id 2875, so a new alert replaces the previous one, and both
				// receivers cancel the notification by that id.
				NotificationManagerCompat.from(ZipsApp.this).notify(2875, notification);
			}
		}
	};

	private final NetworkCallback networkCallback = new NetworkCallback() {
		@Override
		public void onConnect(String ssid, boolean isTrusted) {

			// Does anything only when STAT_VPN_TUNNEL_IN_TRM_RESPONSE is set. It stops early when
			// the VPN already runs, the network is trusted, location is granted, or location was
			// never requested. For a network whose alerts are suppressed, the local VPN is enabled
			// to tunnel unsecured traffic, with the justification intent passed only until it has
			// been shown. Otherwise an unsecured Wi-Fi notification is posted under
			// R.string.unsecured_wifi_network.
			if(!ZipsStatistics.getBooleanStat("STAT_VPN_TUNNEL_IN_TRM_RESPONSE", false)){
				return;
			}

			if(ZVpnService.isRunning()) {
				return;
			}
			else if(WifiHelper.getNetworkTrusted(getApplicationContext(), ssid)) {
				return;
			}
			else if(hasLocationPermission()) {
				// networks are not processed here while the location permission is granted
				return;
			}
			else if(!hasLocationRequested()) {
				return;
			}
			else if(WifiHelper.getNetworkSuppressedAlerts(getApplicationContext(), ssid)) {
				Intent intent = null;

				if(!ZipsStatistics.getBooleanStat("STAT_VPN_JUSTIFICATION_SHOWN", false)) {
					intent = ZipsApp.getInstance().getJustificationIntent();
				}

				ZVpnService.enableLocalVpnAndAskPermission(getApplicationContext(), zVpnService -> zVpnService.enableTunnelUnsecureTraffic(""), intent);
			}
			else {
				Notification notification = detectionConfig.buildUnsecuredWifiNotification(getApplicationContext(), ssid);
				if (notification != null) {
					NotificationManagerCompat.from(getApplicationContext()).notify(R.string.unsecured_wifi_network, notification);
				}
			}
		}

		@Override
		public void onDisconnect(String ssid) {

			// Uses the same gate as onConnect. A running VPN drops its network sinkhole, and the
			// unsecured Wi-Fi notification is removed.
			if(!ZipsStatistics.getBooleanStat("STAT_VPN_TUNNEL_IN_TRM_RESPONSE", false)) {
				return;
			}

			if(ZVpnService.isRunning()) {
				ZVpnService.runOnVpnService(getApplicationContext(),
						zVpnService -> zVpnService.disableNetworkSinkhole());
			}

			cancelNotification(R.string.unsecured_wifi_network);
		}
	};

	private final ZVpnCallback zVpnCallback = new ZVpnCallback() {
		@Override
		public void onVpnStarted() {

			// Removes the always-on VPN and unsecured Wi-Fi notifications. When the phishing VPN
			// is on and SITE_INSIGHT is the only pending tutorial, the tutorial notification is
			// removed as well.
			ZDetectionInternal.getDebugLogger().logEvent(ZLogLevel.DEBUG, "Phishing VPN Started.");

			ZipsApp.getInstance().cancelNotification(R.id.vpn_always_on);
			ZipsApp.getInstance().cancelNotification(R.string.unsecured_wifi_network);

			if(ZVpnService.isPhishingVpnEnabled()) {
				List<TutorialType> types = getTutorialManager().getPendingTutorials(getApplicationContext());
				if(types.size() == 1 && types.contains(TutorialType.SITE_INSIGHT)) {
					cancelNotification(R.layout.zips_tutorial);
				}
			}

			BusHelper.postSticky(VpnStatusEvent.create(true));
		}

		@Override
		public void onExternalVpnStarted() {
			// Another VPN has started while auto-start or the user's toggle wants the local VPN,
			// so the always-on notification is shown under R.id.vpn_always_on. onVpnStarted
			// cancels it.
			if (VpnUtil.shouldAutoStart() || VpnUtil.hasUserToggledOnVpn()) {
				Notification notification = detectionConfig.buildAlwaysOnVpnNotification(getApplicationContext());
				if (notification != null) {
					NotificationManagerCompat.from(getApplicationContext()).notify(R.id.vpn_always_on, notification);
				}
			}
		}

		@Override
		public void onExternalVpnStopped() {
			// Under the same conditions, the VPN policy is applied again once the other VPN stops.
			if (VpnUtil.shouldAutoStart() || VpnUtil.hasUserToggledOnVpn()) {
				VpnUtil.applyPolicy(getApplicationContext());
			}
		}

		@Override
		public void onVpnStopped() {
			// Posts an inactive status only when none was stored or the last one was active, so
			// repeated stops do not post it again.
			VpnStatusEvent event = BusHelper.getSticky(VpnStatusEvent.class);
			if(event == null || event.isActive()) {
				ZDetectionInternal.getDebugLogger().logEvent(ZLogLevel.DEBUG, "VPN Stopped.");
				BusHelper.postSticky(VpnStatusEvent.create(false));
			}
		}
	};

	private final DeviceAdminCallback deviceAdminCallback = new DeviceAdminCallback() {
		@Override
		public boolean isDeviceAdminEnabled() {
			// Any exception while checking counts as not enabled.
			try {
				if (ZipsDeviceAdmin.isDeviceAdminActive(getApplicationContext())) {
					return true;
				}
			} catch (Exception ignored) {
			}

			return false;
		}

		@Override
		public void enableDeviceAdmin() {
			// Requests device admin through a checker using the mock permission name, with the
			// shared justification intent.
			ZPermissionChecker permissionChecker = new ZPermissionChecker(getApplicationContext());
			permissionChecker.checkPermissions(new ZPermissionResultIF() {
				@Override
				public Intent getJustificationIntent() {
					return ZipsApp.getInstance().getJustificationIntent();
				}

				@Override
				public void onPermissionResult(List<String> granted, List<String> denied, List<String> dontask) {
					if(granted.contains("prinevia.mock.permission.deviceadmin")) {
					}
				}
			}, Collections.singletonList("prinevia.mock.permission.deviceadmin"));
		}

		@Override
		public void lockDeviceScreen(String reason, String password) {
			// Any exception from locking and resetting the password is caught and ignored.
			try {
				String result = "Lock Device Screen: success + " + ZipsDeviceAdmin.lockAndResetPassword(getApplicationContext(), password);
			} catch (Exception ignored) {
			}
		}
	};

	private final SubscriptionChangedCallback subscriptionChangedCallback = new SubscriptionChangedCallback() {
		@Override
		public void onSubscriptionStateChange(SubscriptionState subscriptionState) {
		}
	};

	private final OnLogoutCallback logoutCallback = new OnLogoutCallback() {
		@Override
		public void onServerLogout(String reason) {
			// Shows the logout notification, then posts ForcedLogoutEvent with the kill flag set.
			// That handler stops detection, resets auth, finishes the host activity and disables
			// the package installer.
			Notification notification = detectionConfig.buildLogoutNotification(getApplicationContext(), reason);
			if (notification != null) {
				NotificationManagerCompat.from(getApplicationContext()).notify(R.id.logged_out_notification_id, notification);
			}

			BusHelper.post(ForcedLogoutEvent.create(true));
		}
	};

	private final BroadcastReceiver localeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Cancels the EULA reminder and posts it again if it should still show, so its text is
			// rebuilt from the current language resources. Both notification toggles register this
			// receiver.
			setEulaNotification(false);
			if (eulaManager.shouldShowEulaNotification()) {
				setEulaNotification(true);
			}
		}
	};

	private final TrmCallback trmCallback = (isRunning) -> {
		// Called through TrmCallback with a running flag. It requests whatever
		// getRequiredPermissions returns, with the justification, and the results arrive in
		// onPermissionResult. It then enables the package installer when supported and either the
		// API level is above 23 or a storage permission is declared, and refreshes
		// insightManager's activity state.
		String s = "\tTrmCallback: " + isRunning;

		List<String> permissions = getRequiredPermissions();

		if (permissions.size() > 0) {
			permissionChecker.setAlwaysShowJustification(true);
			permissionChecker.setRequiredPermissions(permissions);
			permissionChecker.checkPermissions(ZipsApp.getInstance());
		}

		if (AppUtils.isPackageInstallerSupported(getApplicationContext()) && (Build.VERSION.SDK_INT > Build.VERSION_CODES.M || permissionChecker.getPermissionsFromManifest().contains(Manifest.permission.WRITE_EXTERNAL_STORAGE) || permissionChecker.getPermissionsFromManifest().contains(Manifest.permission.READ_EXTERNAL_STORAGE))) {
			ZipsPackageInstaller.setEnabled(true);
		} else {
			ZipsPackageInstaller.setEnabled(false);
		}

		insightManager.refreshActivityState();
	};

	private final SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

			// Reacts to specific keys, then publishes the change as a ZipsStatisticsEvent. The
			// value is read as a long first; if a ClassCastException is thrown, it is read again
			// as a string, and if that also throws, nothing is posted. For example, a
			// string-valued key posts its text, while a boolean key posts no event after its
			// branch has run.
			if (key.startsWith("STAT_PHISHING_STATS") || key.startsWith("STAT_MALWARE_PERCENT")) {
			}

			try {
				if (TextUtils.equals(key, "STAT_DANGERZONE_ENABLED")) {
					updateDangerZoneState();
				}
				else if(TextUtils.equals(key, "STAT_VPN_USER_ENABLED")) {
					// start the VPN when it is enabled but not running
					if(prefs.getBoolean(key, VpnUtil.shouldAutoStart())) {
						// A missing key defaults to VpnUtil.shouldAutoStart(). The policy is
						// applied only when the VPN is not already running.
						if(!ZVpnService.isRunning()) {
							VpnUtil.applyPolicy(getApplicationContext());
						}
					}
				}
				else if (TextUtils.equals(key, "STAT_TRM_DOWNLOAD_DATE") || TextUtils.equals(key, "STAT_PHISHING_DOWNLOAD_DATE")) {

					// A new download can add tutorials. They start at once when the main screen is
					// in front; otherwise a notification carrying the tutorial intent is shown.
					// With nothing pending, that notification is cancelled.
					if (tutorialManager.getPendingTutorials(getApplicationContext()).size() > 0) {
						if (isZipsActivityShowing()) {
							tutorialManager.startTutorial(getApplicationContext(), true);
						} else {
							showIntentNotification(tutorialManager.createIntent(getApplicationContext(), true, TutorialType.ALL));
						}
					} else {
						cancelNotification(R.layout.zips_tutorial);
					}

					if (TextUtils.equals(key, "STAT_PHISHING_DOWNLOAD_DATE")) {
						insightManager.refreshActivityState();
					}
				}
				else if (TextUtils.equals("STAT_APPRISK_ENABLED", key)) {
					appRiskManager.refresh();
				}

				BusHelper.post(ZipsStatisticsEvent.create(key, prefs.getLong(key, -1L)));
			} catch (ClassCastException ce) {
				try {
					BusHelper.post(ZipsStatisticsEvent.createWithText(key, prefs.getString(key, "")));
				} catch (ClassCastException ignore) {
				}
			}
		}
	};

	/**
	 * Runs the UI state chain on the main looper. postStateCommand asks each step in turn and
	 * stops at the first one that returns a SetUiEvent, so earlier steps take priority; for
	 * example, a pending EULA wins over any login state.
	 */
	class StateHandler extends Handler {

		/**
		 * The only message handled. scheduleStateUpdate checks for it in the queue to coalesce
		 * requests.
		 */
		private static final int MSG_INIT = 23;

		/**
		 * Set by the pass that runs ZDetectionInternal.init. After that, initZiap returns null
		 * straight away and the later steps decide the screen.
		 */
		private boolean initializing = false;

		/**
		 * Snapshot of the sticky SetUiEvent, taken at the start of each pass. Steps return it when
		 * the current screen should stay.
		 */
		private SetUiEvent uiState;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_INIT:

					postStateCommand();
					break;

				default:
					break;
			}
		}

		private void postStateCommand() {

			// A step's result is posted only when it differs from the current sticky screen. When
			// every step returns null, the screen stays unchanged.
			uiState = BusHelper.getSticky(SetUiEvent.class);

			SetUiEvent state = initZiap();

			if (state != null) {
				if (uiState != state) {
					BusHelper.postSticky(state);
				}
				return;
			}

			state = processAutoLogin(detectionState);

			if (state != null) {
				if (uiState != state) {
					BusHelper.postSticky(state);
				}
				return;
			}

			state = processBlackberryState();

			if (state != null) {
				if (uiState != state) {
					BusHelper.postSticky(state);
				}
				return;
			}

			state = processInTuneState();

			if (state != null) {
				if (uiState != state) {
					BusHelper.postSticky(state);
				}
				return;
			}

			state = processSubscriptionState();

			if (state != null) {
				if (uiState != state) {
					BusHelper.postSticky(state);
				}
				return;
			}

			state = processOAuthState();

			if (state != null) {
				if (uiState != state) {
					BusHelper.postSticky(state);
				}
				return;
			}

			// Error handling runs before the cloud step, so an error screen takes precedence over
			// a dashboard.
			state = processErrorStates(detectionState.errorState);

			if (state != null) {
				if (uiState != state) {
					BusHelper.postSticky(state);
				}
				return;
			}

			state = processCloudState(detectionState);

			if (state != null) {
				if (uiState != state) {
					BusHelper.postSticky(state);
				}
				return;
			}
		}

		private SetUiEvent initZiap() {

			// The startup gate works in this order: wait for the referrer, require the EULA,
			// request the login permissions once, wait for their result, then initialize
			// ZDetection once. It returns a screen to hold the UI where it is, or null to let the
			// later steps run.
			if (!referrerReceived) {
				return SetUiEvent.LOADING;
			} else if (eulaManager.requiresEulaAcceptance()) {
				if(eulaManager.shouldShowEulaNotification()) {
					setEulaNotification(true);
				}
				return SetUiEvent.EULA;
			}

			// Runs on the first pass after the EULA step. The login permissions are requested; if
			// none are needed, the flag becomes true and another pass is scheduled. Meanwhile
			// LOADING is shown without a token, and the current screen is kept with one.
			if (permissionResultReceived == null) {
				permissionResultReceived = false;

				List<String> requiredPermissions;

				if (!ZDetectionInternal.hasAuthToken(getApplicationContext())) {
					requiredPermissions = getLoginPermissions();
				}
				else {
					requiredPermissions = new ArrayList<>();
				}

				ZDetectionInternal.setAppContext(getApplicationContext());

				if (requiredPermissions.size() > 0) {
					permissionChecker.setAlwaysShowJustification(true);
					permissionChecker.setRequiredPermissions(requiredPermissions);
					permissionChecker.checkPermissions(ZipsApp.getInstance());
				}
				else {
					permissionResultReceived = true;
					scheduleStateUpdate();
				}

				permissionChecker.incrementLaunchCount();

				return !hasAuthToken ?  SetUiEvent.LOADING : uiState;
			} else if (initializing) {

				// Every pass after initialization ends here. A detectionState that was set to null
				// is refilled from ZDetectionInternal so that the later steps can read it.
				if (detectionState == null) {
					detectionState = ZDetectionInternal.getDetectionState();
				}
				return null;
			}
			else if (!permissionResultReceived) {
				// Reached while the permission request is still outstanding, or after
				// READ_PHONE_STATE was refused for good without a token.
				return !hasAuthToken ? SetUiEvent.LOADING : uiState;
			}

			// Reached only on the pass that performs initialization. Wi-Fi monitoring and the
			// threat observer start there, once the permission step has settled.
			if (!serviceWatcher.isRegistered()) {
				serviceWatcher.register();
			}

			if (!threatManager.isInitialized()) {
				threatManager.registerObserver();
			}

			if (!initializing) {
				initializing = true;

				// A built-in licence, when present, is set before ZDetectionInternal.init. A
				// failure to set it is caught, and initialization continues.
				String builtInLicence = CursorCrypto.getInstance().getLicense(CursorCrypto.LicenseType.BUILT_IN);
				if(!TextUtils.isEmpty(builtInLicence)) {
					try {
						ZDetection.setLicenseKey(getApplicationContext(), builtInLicence.getBytes());
					}
					catch (Exception e) {
						String message = "\tException: " + e;
					}

				}

				ZDetectionInternal.init(getApplicationContext(), detectionConfig);

				ZDetectionInternal.addThreatMitigationCallback(getThreatManager());

				// Auto-login is switched off permanently when the configuration does not ask for
				// it.
				if (!detectionConfig.shouldAttemptAutoLogin()) {
					autoLoginEnabled = false;
				}

				// From here on, stat changes reach sharedPreferenceListener, and
				// updateDangerZoneState posts the initial danger-zone state.
				ZipsStatistics.getInstance(getApplicationContext()).addListener(sharedPreferenceListener);

				updateDangerZoneState();
			}

			return null;
		}

		/**
		 * State transition to check for performing the initial cloud login when the application
		 * starts up and hasn't previously been logged in.
		 */
		@SuppressWarnings("SameReturnValue")
		private SetUiEvent processAutoLogin(DetectionState object) {
			// Acts only while auto-login is pending. A null state keeps the current screen when a
			// token exists and shows LOADING otherwise. A running cloud or any error ends
			// auto-login, and an error is rewritten to LOGIN_CANCELLED. Anything else waits on
			// LOADING or the current screen. Once auto-login is off, the method returns null.
			if (autoLoginEnabled && detectionConfig.shouldAttemptAutoLogin()) {
				if (object == null) {
					return (hasAuthToken && uiState != null ? uiState : SetUiEvent.LOADING);
				}
				else if ((object).cloudState == ZCloudState.RUNNING) {
					autoLoginEnabled = false;
				}
				else if (object.errorState != ZErrorState.NO_ERROR) {
					autoLoginEnabled = false;
					detectionState = new DetectionState(object.cloudState, object.engineState, ZErrorState.LOGIN_CANCELLED);
				}
				else {
					return(autoLoginEnabled && !hasAuthToken ? SetUiEvent.LOADING : uiState);
				}
			}
			return null;
		}

		/**
		 * When the cloud is running or the user is logged in, it runs onCloudRunning and returns
		 * LOGIN while an activation link is sticky. Otherwise it keeps the current screen unless
		 * that is LOGIN, LOADING or SUBSCRIPTION, and falls back to DASHBOARD_BASIC for a basic
		 * subscription or DASHBOARD. For example, cloud RUNNING, uiState LOADING and billing
		 * SUBSCRIBED_BASIC give DASHBOARD_BASIC.
		 */
		@SuppressWarnings("WeakerAccess")
		private SetUiEvent processCloudState(DetectionState state) {

			if (state.cloudState == ZCloudState.RUNNING || ZDetectionInternal.isLoggedIn()) {

				onCloudRunning();

				if (BusHelper.getSticky(ZipsLinkParser.class) != null) {
					return SetUiEvent.LOGIN;
				}

				if (uiState != null && uiState != SetUiEvent.LOGIN && uiState != SetUiEvent.LOADING && uiState != SetUiEvent.SUBSCRIPTION) {
					return uiState;
				}

				return subscriptionManager.getState() == BillingState.SUBSCRIBED_BASIC ? SetUiEvent.DASHBOARD_BASIC : SetUiEvent.DASHBOARD;
			}

			// Offline mode: a connection error with a stored token still shows a dashboard when
			// AppUtils allows offline use.
			if (detectionState.errorState == ZErrorState.CONNECTION_ERROR
					&& ZDetectionInternal.hasAuthToken(getApplicationContext())
					&& AppUtils.isOfflineModeAllowed(getApplicationContext())) {
				ZEngineState engineState = state.engineState;
				// only started here when the engine is neither missing nor idle
				if (!(engineState == null || engineState == ZEngineState.NOT_DETECTING)) {
					ZDetectionInternal.startNativeDetection(getApplicationContext());
				}

				return subscriptionManager.getState() == BillingState.SUBSCRIBED_BASIC ? SetUiEvent.DASHBOARD_BASIC : SetUiEvent.DASHBOARD;
			}

			// An idle cloud with no error and no configured auto-login means the user has to log
			// in by hand.
			if (state.cloudState == ZCloudState.NOT_RUNNING && state.errorState == ZErrorState.NO_ERROR
					&& !detectionConfig.shouldAttemptAutoLogin()) {
				return SetUiEvent.LOGIN;
			}

			return null;
		}

		private SetUiEvent processBlackberryState() {
			// Acts only when blackberryManager's device admin is configured. Without
			// authorization, it requests authorization and shows LOADING. Once authorized, a
			// running cloud passes on to the next step and a busy cloud waits. An idle cloud with
			// no error or a cancelled login starts a login, queued when a token exists and
			// otherwise using blackberryManager's token, application id and device id. AUTH_FAILED
			// clears the error and re-runs the chain after one minute, with LOADING shown
			// meanwhile.
			if (blackberryManager.isDeviceAdminConfigured()) {
				if (blackberryManager.isGoodAuthorized()) {
					if (detectionState.cloudState == ZCloudState.RUNNING) {
						return null;
					}

					if (detectionState.cloudState != ZCloudState.NOT_RUNNING) {
						return !hasAuthToken ? SetUiEvent.LOADING : uiState;
					} else {
						if (detectionState.errorState == ZErrorState.NO_ERROR || detectionState.errorState == ZErrorState.LOGIN_CANCELLED) {
							PreferenceStore.putStringPref("activation_method", "ACTIVATION_GOOD");

							if (ZDetectionInternal.hasAuthToken(getApplicationContext())) {
								ZDetectionInternal.queueAutoLoginPath(getApplicationContext());
							} else {
								ZDetectionInternal.loginForGood(getApplicationContext(), blackberryManager.getToken(), blackberryManager.getApplicationId(), blackberryManager.getDeviceId());
							}

							if (AppUtils.isDebug()) {
								String token = blackberryManager.getToken();
								Toast.makeText(getApplicationContext(), "Logging in with Blackberry token (" + token + ")", Toast.LENGTH_SHORT).show();
							}

							return null;
						} else if (detectionState.errorState == ZErrorState.AUTH_FAILED) {
							if (AppUtils.isDebug()) {
								String token = blackberryManager.getToken();
								Toast.makeText(getApplicationContext(), "Blackberry Auth Failed (" + token + ")", Toast.LENGTH_SHORT).show();
							}

							// retry the login after a minute
							detectionState = new DetectionState(detectionState.cloudState, detectionState.engineState, ZErrorState.NO_ERROR);
							// This delayed MSG_INIT bypasses the coalescing in
							// scheduleStateUpdate, so a regular pass may still run before it.
							handler.sendEmptyMessageDelayed(StateHandler.MSG_INIT, TimeUnit.MINUTES.toMillis(1));
						} else {
							return null;
						}
					}
				} else {
					blackberryManager.requestGoodAuthorization();
				}

				return SetUiEvent.LOADING;
			}

			return null;
		}

		private SetUiEvent processInTuneState() {
			// Skipped for activation intents, an unsupported Intune state, a cancelled login and a
			// CANCELLED Intune state. REQUESTING and CHECK_HOMESERVICE wait. IDLE starts the
			// Intune login for admins and activation flows. Once a token exists, the method passes
			// on. ERROR stops detection and shows LOGIN. COMPLETE logs in to the cloud with the
			// inTuneManager tokens when the cloud is idle.
			IntuneStateEvent.IntuneState intuneState = inTuneManager.getState();

			ZipsIntent sticky = BusHelper.getSticky(ZipsIntent.class);

			if(sticky != null) {
				// launched via an activation intent
				if(sticky.isActivationIntent()) {
					return null;
				}
			}

			if (intuneState == IntuneStateEvent.IntuneState.NOT_SUPPORTED) {
				return null;
			}
			if(ZDetectionInternal.getCurrentDetectionState().errorState == ZErrorState.LOGIN_CANCELLED) {
				return null;
			}
			else {
				if (intuneState == (IntuneStateEvent.IntuneState.CANCELLED)) {
					return null;
				}

				else if (intuneState == IntuneStateEvent.IntuneState.REQUESTING) {
					// Admins and activation flows see LOADING instead of the login screen while
					// the token is requested.
					return (!shouldShowLogin() && !getInTuneManager().isIntuneAdmin()) ? SetUiEvent.LOGIN : SetUiEvent.LOADING;
				}

				else if (intuneState == IntuneStateEvent.IntuneState.IDLE && (getInTuneManager().isIntuneAdmin() || shouldShowLogin())) {
					inTuneManager.startLogin();
					return SetUiEvent.LOADING;
				}

				else if (ZDetectionInternal.hasAuthToken(getApplicationContext())) {
					return null;
				}

				else if (intuneState == IntuneStateEvent.IntuneState.ERROR) {
					if (ZDetectionInternal.isStarted()) {
						ZDetectionInternal.stopAllDetection();
					}
					return SetUiEvent.LOGIN;
				}

				else if (intuneState == IntuneStateEvent.IntuneState.CHECK_HOMESERVICE) {
					return uiState == null || uiState == SetUiEvent.LOGIN ? SetUiEvent.LOADING : uiState;
				}

				else if (intuneState == IntuneStateEvent.IntuneState.COMPLETE) {
					// COMPLETE with a running cloud keeps the current screen unless it is LOGIN or
					// LOADING, and otherwise defers to the later steps.
					if (detectionState.cloudState == ZCloudState.RUNNING) {
						return uiState != null && uiState != SetUiEvent.LOGIN && uiState != SetUiEvent.LOADING ? uiState : null;
					} else if (detectionState.cloudState != ZCloudState.NOT_RUNNING) {
						return (!getInTuneManager().isIntuneAdmin() && !shouldShowLogin()) ? SetUiEvent.LOGIN : SetUiEvent.LOADING;
					} else {
						if (detectionState.errorState == ZErrorState.NO_ERROR
								|| detectionState.errorState == ZErrorState.LOGIN_CANCELLED
								|| detectionState.errorState == ZErrorState.LOGGED_OUT) {
							PreferenceStore.putStringPref("activation_method", "ACTIVATION_INTUNE");

							ZDetectionInternal.loginForInTune(getApplicationContext(), inTuneManager.getDisplayName(), inTuneManager.getAccessToken(), inTuneManager.getTenantId(), inTuneManager.getClientId(), inTuneManager.getResourceId());

							if (AppUtils.isDebug()) {
								String user = inTuneManager.getDisplayName();
								Toast.makeText(getApplicationContext(), "Logging in with InTune user (" + user + ")", Toast.LENGTH_SHORT).show();
							}

							return (!shouldShowLogin() && !getInTuneManager().isIntuneAdmin()) ? SetUiEvent.LOGIN : SetUiEvent.LOADING;
						} else if (detectionState.errorState == ZErrorState.AUTH_FAILED) {
							if (AppUtils.isDebug()) {
								String user = inTuneManager.getDisplayName();
								Toast.makeText(getApplicationContext(), "InTune Auth Failed (" + user + ")", Toast.LENGTH_SHORT).show();
							}

							// On AUTH_FAILED the token state is cleared. One minute later the
							// error is reset if it is still AUTH_FAILED, and a pass is queued;
							// LOGIN is shown meanwhile.
							inTuneManager.clearState();
							postDelayed(new Runnable() {
								@Override
								public void run() {
									if (detectionState.errorState == ZErrorState.AUTH_FAILED) {
										detectionState = new DetectionState(detectionState.cloudState, detectionState.engineState, ZErrorState.NO_ERROR);
									}
									sendEmptyMessage(StateHandler.MSG_INIT);
								}
							}, TimeUnit.MINUTES.toMillis(1));

							return SetUiEvent.LOGIN;
						}
					}
				}
			}
			return null;
		}

		/**
		 * State transitions dealing with the cloud log-in process for the OAuth or Ping Identity integration and
		 * rendering the views based on the UI state.
		 */
		private SetUiEvent processOAuthState() {

			// Acts only when the locator is configured and OAuth is idle or requesting. For
			// PING_IDENTITY, valid tokens are submitted as a LoginRequestEvent, a logged-in
			// session refreshes its tokens, and otherwise a new ping login starts with the
			// locator's basePath, clientId and clientSecret. For OKTA_IDENTITY, an authorized
			// session is submitted, a refresh token is used, or openIdManager signs out and starts
			// a login from the host activity. Most of these paths keep the current screen, or show
			// LOADING when none is set.
			if (identityManager.isLocatorConfigured()) {

				final OAuthStateEvent.OAuthState oauthState = OAuthStateEvent.getCurrentState();

				if (oauthState == OAuthStateEvent.OAuthState.REQUESTING) {
					return uiState == null ? SetUiEvent.LOADING : uiState;
				} else if (oauthState == OAuthStateEvent.OAuthState.IDLE) {
					LocatorResponse rsp = identityManager.getLastResponse();

					if (rsp != null && rsp.isSuccess() && rsp.getDefaultAuthMethod() != null) {
						LocatorAuthMethod.AuthType authType = rsp.getDefaultAuthMethod().getAuthType();

						if (authType == LocatorAuthMethod.AuthType.PING_IDENTITY) {
							if (pingManager.hasValidTokens()) {
								PingSession session = pingManager.getSession();
								BusHelper.post(LoginRequestEvent.create(identityManager.getLastResponse().getAcceptor(),
										session.getAccessToken(),
										session.getIdToken(),
										authType.toString(),
										session.getUserName(),
										identityManager.getLastResponse().getTenantId()));

								return uiState == null ? SetUiEvent.LOADING : uiState;
							}
							else if (pingManager.isLoggedIn()) {
								pingManager.refreshTokens();

								return uiState == null ? SetUiEvent.LOADING : uiState;
							}

							// prompt to get a new token
							detectionState = new DetectionState(detectionState.cloudState,
									detectionState.engineState,
									ZErrorState.NO_ERROR);

							String baseUrl = rsp.getDefaultAuthMethod().getAttribute("basePath");
							String clientId = rsp.getDefaultAuthMethod().getAttribute("clientId");
							String clientSecret = rsp.getDefaultAuthMethod().getAttribute("clientSecret");

							pingManager.startLogin(rsp.getEmail(), baseUrl, clientId, clientSecret);

							return uiState == null ? SetUiEvent.LOADING : uiState;
						} else if (authType == LocatorAuthMethod.AuthType.OKTA_IDENTITY) {

							if (openIdManager.isAuthorized()) {
								BusHelper.post(LoginRequestEvent.create(identityManager.getLastResponse().getAcceptor(),
										openIdManager.getAccessToken(),
										openIdManager.getIdToken(),
										authType.toString(),
										openIdManager.getUsername(),
										identityManager.getLastResponse().getTenantId()));
								return SetUiEvent.LOADING;
							} else if (openIdManager.hasRefreshToken()) {
								openIdManager.refreshAccessToken(getApplicationContext());
								return uiState == null ? SetUiEvent.LOADING : uiState;
							} else {
								openIdManager.signOut();
								detectionState = new DetectionState(detectionState.cloudState,
										detectionState.engineState,
										ZErrorState.NO_ERROR);

								String baseUrl = rsp.getDefaultAuthMethod().getAttribute("basePath");
								String clientId = rsp.getDefaultAuthMethod().getAttribute("clientId");

								AppCompatActivity activity = ActivityUtils.getHostActivity();

								if (activity == null) {
									// no activity to log in from, show a notification instead
									ZipsApp.this.setLocaleNotificationEnabled(true);
									return uiState == null ? SetUiEvent.LOADING : uiState;
								}

								openIdManager.login(ActivityUtils.getHostActivity(), "", baseUrl, clientId);
							}
							return uiState == null ? SetUiEvent.LOADING : uiState;
						}
					}
				}
			}

			return null;
		}

		/**
		 * State transitions dealing with the subscription management process to enable or disable cloud initiated
		 * activation and rendering the views based on the UI state.
		 */
		private SetUiEvent processSubscriptionState() {

			// Acts only when billing is supported and configured. With no billing state or IDLE, a
			// device on Wi-Fi that needs mobile data for an unactivated subscription gets
			// WIFI_DISCONNECT; otherwise the subscription is loaded. SHOW_INTRO, the expiry states
			// and the failure states clear the auth token and licence and stop detection before
			// their screen is shown. CANCELLING and PURCHASING keep subscription-related screens.
			// An active subscription with an idle cloud and no blocking error starts a login.
			BillingState state = BusHelper.getSticky(BillingState.class);

			if(subscriptionManager.getState() != BillingState.NOT_SUPPORTED && subscriptionManager.isConfigured()) {
				if (state == null || state == BillingState.IDLE) {
					if(detectionState.cloudState == ZCloudState.NOT_RUNNING && subscriptionManager.requiresMobileData() && NetworkStatus.isWifiConnected() && !subscriptionManager.isActivated()) {
						return SetUiEvent.WIFI_DISCONNECT;
					}

					subscriptionManager.loadSubscription();

					return (uiState == SetUiEvent.SUBSCRIPTION ? uiState : SetUiEvent.LOADING);
				}
				else {
					if(state == BillingState.SHOW_INTRO) {
						ZDetectionInternal.clearAuthToken(getApplicationContext());
						ZDetectionInternal.clearLicense(getApplicationContext());

						ZDetectionInternal.stopAllDetection();

						return uiState != SetUiEvent.LOGIN ? SetUiEvent.SUBSCRIPTION : uiState;
					}
					else if(state == BillingState.LOADING) {
						return uiState == null ? SetUiEvent.LOADING : uiState;
					}
					else if(state == BillingState.EXPIRED || state == BillingState.ACTIVATION_EXPIRED) {
						ZDetectionInternal.clearAuthToken(getApplicationContext());
						ZDetectionInternal.clearLicense(getApplicationContext());

						ZDetectionInternal.stopAllDetection();
						return SetUiEvent.SUBSCRIPTION_EXPIRED;
					}
					else if(state == BillingState.CANCELLING) {
						return (uiState == SetUiEvent.SUBSCRIPTION || uiState == SetUiEvent.LOGIN || uiState == SetUiEvent.SUBSCRIPTION_PURCHASE || uiState == SetUiEvent.DASHBOARD_BASIC) ? uiState : SetUiEvent.LOADING;
					}
					else if(state == BillingState.PURCHASING) {
						return (uiState == SetUiEvent.SUBSCRIPTION || uiState == SetUiEvent.LOGIN || uiState == SetUiEvent.SUBSCRIPTION_PURCHASE || uiState == SetUiEvent.DASHBOARD_BASIC) ? uiState : SetUiEvent.LOADING;
					}
					else if(state == BillingState.INVALID || state == BillingState.ACTIVATION_FAILED || state == BillingState.COULDNT_LOAD) {
						ZDetectionInternal.clearAuthToken(getApplicationContext());
						ZDetectionInternal.clearLicense(getApplicationContext());

						ZDetectionInternal.stopAllDetection();
						return SetUiEvent.SUBSCRIPTION_ERROR;
					}
					else if(getSubscriptionManager().hasSubscription()){
						// a subscription is active
						if(detectionState.cloudState == ZCloudState.NOT_RUNNING) {
							if (detectionState.errorState == ZErrorState.NO_ERROR
									|| detectionState.errorState == ZErrorState.LOGIN_CANCELLED
									|| detectionState.errorState == ZErrorState.LOGGED_OUT) {

								// log in with the subscription
								subscriptionManager.login();

								return SetUiEvent.LOADING;
							}
						}
						else if(detectionState.cloudState == ZCloudState.RUNNING && state == BillingState.SUBSCRIBED_BASIC){
							BusHelper.postSticky(SetUiEvent.DASHBOARD_BASIC);
						}
					}
				}
			}

			return null;
		}

		private SetUiEvent processErrorStates(ZErrorState error) {
			// AUTH_FAILED clears the activation method and the auth state, then shows LOGIN. A
			// connection error or a cancelled login shows a dashboard in offline mode, starting
			// native detection when the engine state is idle or unknown; without offline mode it
			// shows LOGIN. Licence and logout errors show SUBSCRIPTION when billing is configured
			// and LOGIN otherwise. For example, CONNECTION_ERROR with offline mode allowed and
			// uiState LOGIN gives DASHBOARD.
			if(error == ZErrorState.AUTH_FAILED) {
				PreferenceStore.putStringPref("activation_method", "");

				// clear all the sticky state since we could not process it
				resetAuthManagers();

				return SetUiEvent.LOGIN;
			}
			else if(error == ZErrorState.CONNECTION_ERROR || error == ZErrorState.LOGIN_CANCELLED) {
				if(AppUtils.isOfflineModeAllowed(getApplicationContext())) {

					if (detectionState.engineState == null || detectionState.engineState == ZEngineState.NOT_DETECTING) {
						ZDetectionInternal.startNativeDetection(getApplicationContext());
					}

					return uiState == null || uiState == SetUiEvent.LOGIN || uiState == SetUiEvent.LOADING ? SetUiEvent.DASHBOARD : uiState;
				}
				else {
					return SetUiEvent.LOGIN;
				}
			}
			else if(error == ZErrorState.LICENSE_EXPIRED || error == ZErrorState.LICENSE_INVALID || error == ZErrorState.LOGGED_OUT || error == ZErrorState.LICENSE_LIMIT_EXCEEDED) {
				if(getSubscriptionManager().isConfigured()) {
					return SetUiEvent.SUBSCRIPTION;
				}
				else {
					return SetUiEvent.LOGIN;
				}
			}
			return null;
		}
	}
}
