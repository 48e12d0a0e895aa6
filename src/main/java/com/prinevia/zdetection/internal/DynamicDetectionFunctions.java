/*
 * Exposes device-side detection helpers to a rule engine as numbered JSON functions. register
 * binds each id to a handler object built around this instance, and each handle or query method
 * unpacks positional JSONArray arguments, with defaults for missing ones, before calling a private
 * helper. Settings are read and written either in ZipsStatistics or, when a suite name is given,
 * in a private SharedPreferences file of that name, with some fixed keys redirected to specific
 * stats or URLs. Other helpers decide threat reporting and severity, summarise stored threats,
 * count phishing and activity events, report VPN state and send an app lookup event through
 * Zcloud.
 */
package com.prinevia.zdetection.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.prinevia.config.ConfigController;
import com.prinevia.zdd.ZDD;
import com.prinevia.zdd.functions.JsonCommand;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.service.ZVpnService;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.ChromeUtil;
import com.prinevia.zdetection.utils.ZDetectionUrls;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.Zips;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.math.BigInteger;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamicDetectionFunctions extends JsonCommand {

	/**
	 * The Context kept by the superclass is what the preference, Chrome OS and auth token helpers
	 * use later.
	 */
	public DynamicDetectionFunctions(Context context) {
		super(context);
	}

	/**
	 * Each numeric id binds one handler to this instance. Callers reach handlers only by these
	 * numbers, so changing an id breaks that binding. Which handler the rule engine means by the
	 * ids 80, 81, 82, 119, 128, 129, 146, 148, 172, 190 and 194 is not known here; they are given
	 * the remaining handlers in the order those are declared below, except that 172 (runArray,
	 * which may not throw) takes handlePhishingVpnActive.
	 */
	public void register(ZDD zdd) {
		// Every handler receives this same instance, so all ids share one context and one set of
		// helpers.
		ZDD.registerFunction(80, new JsonCommandHandler(this));
		ZDD.registerFunction(81, new JsonCallForwarderJ(this));
		ZDD.registerFunction(82, new JsonTaskAdapter(this));
		ZDD.registerFunction(83, new JsonRunDelegate(this));
		ZDD.registerFunction(119, new JsonCallForwarderG(this));
		ZDD.registerFunction(121, new StatusCallback(this));
		ZDD.registerFunction(126, new JsonRunDispatcher(this));
		ZDD.registerFunction(127, new ReportCallback(this));
		ZDD.registerFunction(128, new JsonCallForwarderL(this));
		ZDD.registerFunction(129, new JsonCallForwarderK(this));
		ZDD.registerFunction(146, new JsonCallForwarderP(this));
		ZDD.registerFunction(148, new JsonCallForwarderO(this));
		ZDD.registerFunction(172, new JsonRunForwarder(this));
		ZDD.registerFunction(190, new JsonCommandBridge(this));
		ZDD.registerFunction(192, new RemoteConfigCallback(this));
		ZDD.registerFunction(194, new JsonStaticCallForwarder(this));
		ZDD.registerFunction(215, new SettingsCallback(this));
	}

	Object queryThreatFlag(JSONArray args) throws Exception {
		// A missing type argument becomes -1, which is passed to ThreatType.getThreatType
		// unchanged.
		int type = args.optInt(0, -1);
		return shouldReportThreat(type);
	}

	Object trackActivity(JSONArray args) throws Exception {
		String activity = optString(args, 0);
		// Missing seconds add 0 to the counter, so the stat is still written with its current
		// value.
		long seconds = args.optLong(1, 0L);
		return addActivityStat(activity, seconds);
	}

	Object handleThreatSeverity(JSONArray args) throws Exception {
		return getSeverityLevel(args.optInt(0, -1));
	}

	Object handlePhishingStep(JSONArray args) throws Exception {
		int step = args.optInt(1, -1);
		return recordPhishingStep(optString(args, 0), step);
	}

	private boolean addActivityStat(String name, long amount) {
		// The day index is whole days since the epoch, so totals restart each day: at
		// 1,700,000,000,000 ms the index is 19675, and name "scan" gives the key
		// "STAT_ACTIVITY_19675scan". The result is false whatever is stored.
		String key = "STAT_ACTIVITY_" + (System.currentTimeMillis() / 86400000L) + name;
		long current = ZipsStatistics.getLStat(key);
		ZipsStatistics.setStat(key, current + amount);
		return false;
	}

	private boolean recordPhishingStep(String url, int step) {
		// Step 0 counts a new URL rather than a step; any other step gets its own counter, e.g.
		// step 3 increments "STAT_PHISHING_STATS_STEP_3" and a missing step (-1) increments
		// "STAT_PHISHING_STATS_STEP_-1". Both paths log and return true.
		if (step == 0) {
			ZipsStatistics.incStat("STAT_PHISHING_STATS_URLS", 1L);
			ZDetectionInternal.getDebugLogger().logPhishingStep(url, step);
			return true;
		}
		ZipsStatistics.incStat("STAT_PHISHING_STATS_STEP_" + step, 1L);
		ZDetectionInternal.getDebugLogger().logPhishingStep(url, step);
		return true;
	}

	private boolean shouldCollect(int threatTypeValue, int collectValue) {
		return Zips.shouldCollect(threatTypeValue, collectValue);
	}

	private boolean isNetworkWhitelisted(String ssid, String bssid, int securityType) {
		return Zips.isNetworkWhitelisted(ssid, bssid, securityType);
	}

	/**
	 * Checks run in order: an unknown type is reported without consulting any setting, a type
	 * whose collect stat is off is never reported, and only then does the Chrome OS exclusion list
	 * apply.
	 */
	private boolean shouldReportThreat(int typeValue) {
		ThreatType threatType = ThreatType.getThreatType(typeValue);
		if (threatType == ThreatType.UNKNOWN) {
			return true;
		}

		boolean enabled = ZipsStatistics.getInstance(this.context).getCollectStat(threatType);
		if (!enabled) {
			return false;
		}

		if (!isChromeOs()) {
			return true;
		}

		// These threats are not reported on Chrome OS
		return threatType != ThreatType.UNSECURED_WIFI_NETWORK
				&& threatType != ThreatType.ANDROID_COMPATIBILITY_TESTING
				&& threatType != ThreatType.ANDROID_BASIC_INTEGRITY
				&& threatType != ThreatType.PASSCODE_NOT_ENABLED;
	}

	/**
	 * Maps severities to 0 (hidden) through 3 (critical); any other severity value falls to 0, the
	 * same as hidden.
	 */
	private int getSeverityLevel(int threatTypeValue) {
		ThreatSeverity severity = ZDetectionInternal.getThreatResponseManager().getThreatSeverity(threatTypeValue);
		switch (severity) {
			case HIDDEN:
				return 0;
			case LOW:
				return 1;
			case IMPORTANT:
				return 2;
			case CRITICAL:
				return 3;
			default:
				return 0;
		}
	}

	private String buildAuthToken(Context context) {
		return "Token " + AuthTokenProvider.getInstance().getToken(context);
	}

	private boolean isPhishingVpnActive() {
		// Both flags are read and logged before combining, so the log shows which one was off when
		// the result is false.
		boolean phishingVpnEnabled = ZVpnService.isPhishingVpnEnabled();
		boolean running = ZVpnService.isRunning();
		logDebug("isPhishingVpnActive(): P=" + phishingVpnEnabled + " V=" + running);
		return phishingVpnEnabled && running;
	}

	final Object handleChromeOs(JSONArray args) throws Exception {
		return isChromeOs();
	}

	final Object handleZblbReport(JSONArray args) throws Exception {
		return reportZblbQuery(args.optJSONArray(0),
				args.optBoolean(1, false));
	}

	final Object handleAuthToken(JSONArray args) throws Exception {
		return buildAuthToken(this.context);
	}

	final Object handleConfigValue(JSONArray args) throws Exception {
		// Positional layout is key, value, suite name, then a flag that forces the value to be
		// stored as a long; the value is taken as a raw object so its runtime type picks the
		// storage type.
		Object value = optArg(args, 1);
		return storeValue(this.context,
				optString(args, 0),
				value,
				optString(args, 2),
				args.optBoolean(3, false));
	}

	final Object handleConfigString(JSONArray args) throws Exception {
		return getConfigValue(
				this.context,
				optString(args, 0),
				optString(args, 1));
	}

	final Object handleNumber(JSONArray args) throws Exception {
		return getNumberValue(this.context,
				optString(args, 0),
				optString(args, 1));
	}

	final Object handleNetworkWhitelist(JSONArray args) throws Exception {
		return isNetworkWhitelisted(
				optString(args, 0),
				optString(args, 1),
				args.optInt(2, 0));
	}

	final Object handlePublicKeyHashes(JSONArray args) throws Exception {
		return getPublicKeyHashes();
	}

	final Object handleShouldCollect(JSONArray args) throws Exception {
		// Both ids default to 0 when absent, not -1 as in the other threat handlers.
		int threatType = args.optInt(0, 0);
		int userType = args.optInt(1, 0);
		return shouldCollect(threatType, userType);
	}

	final Object handleBooleanConfig(JSONArray args) throws Exception {
		String key = optString(args, 0);
		String context = optString(args, 1);
		return getBooleanConfig(this.context, key, context);
	}

	final Object handlePhishingVpnActive(JSONArray args) throws Exception {
		return isPhishingVpnActive();
	}

	/**
	 * Static counterpart of handlePhishingVpnActive, taking the instance explicitly and declaring
	 * no checked exception.
	 */
	static Object runArray(DynamicDetectionFunctions functions, JSONArray args) {
		return functions.isPhishingVpnActive();
	}

	final Object handleThreatSummary(JSONArray args) throws Exception {
		// optInt without a default yields 0 for a missing or non-numeric argument.
		return getThreatSummary(args.optInt(0));
	}

	final Object handleFeatureEnabled(JSONArray args) throws Exception {
		return isFeatureEnabled(args.optInt(0, 0));
	}

	private boolean isChromeOs() {
		return ChromeUtil.isChromeOs(this.context);
	}

	private boolean isFeatureEnabled(int featureId) {
		// The int id is widened to BigInteger because that is the key type ConfigController takes.
		return ConfigController.isFeatureEnabled(BigInteger.valueOf(featureId));
	}

	private boolean getBooleanConfig(Context context, String key, String suiteName) {
		// These four keys always come from their fixed stats, even when a suite name is supplied;
		// any other key goes to the suite file if one is named, else to a stat of the same name,
		// defaulting to false.
		if (key.equals("dd_zphishing_classifier_enabled")) {
			return ZipsStatistics.getBooleanStat("STAT_PHISHING_CLASSIFIER_ENABLED", false);
		}
		if (key.equals("dd_zphishing_remote_content_inspection")) {
			return ZipsStatistics.getBooleanStat("STAT_PHISHING_REMOTE_INSPECTION", false);
		}
		if (key.equals("dd_zphishing_local_classifier_detection")) {
			return ZipsStatistics.getBooleanStat("STAT_PHISHING_LOCAL_CLASSIFIER_DETECTION", false);
		}
		if (key.equals("dd_dangerzone_enabled")) {
			return ZipsStatistics.getBooleanStat("STAT_DANGERZONE_ENABLED", false);
		}
		if (suiteName != null) {
			return context.getSharedPreferences(suiteName, Context.MODE_PRIVATE).getBoolean(key, false);
		}
		return ZipsStatistics.getBooleanStat(key, false);
	}

	private double getNumberValue(Context context, String key, String suiteName) {
		// The threshold key is fixed to its float stat whatever suite is given.
		if (key.equals("dd_zphishing_classifier_threshold")) {
			return ZipsStatistics.getFloatStat("STAT_PHISHING_THRESHOLD", 0.0f);
		}
		if (suiteName != null) {
			// The stored type is unknown, so try long, then float, then int
			try {
				// SharedPreferences getters throw ClassCastException when the stored value has
				// another type, so a float entry fails getLong and is read by getFloat, and an int
				// entry fails both and is read by getInt. An absent key returns 0 from getLong
				// without trying the others, and a string entry ends at 0.0.
				return context.getSharedPreferences(suiteName, Context.MODE_PRIVATE).getLong(key, 0L);
			} catch (Exception e) {
				try {
					return context.getSharedPreferences(suiteName, Context.MODE_PRIVATE).getFloat(key, 0.0f);
				} catch (Exception e2) {
					try {
						return context
								.getSharedPreferences(suiteName, Context.MODE_PRIVATE).getInt(key, 0);
					} catch (Exception e3) {
						return 0.0d;
					}
				}
			}
		}
		try {
			// The same long-then-float fallback is applied to ZipsStatistics when no suite is
			// named.
			double lStat = ZipsStatistics.getLStat(key);
			return lStat;
		} catch (Exception e4) {
			try {
				return ZipsStatistics.getFloatStat(key, 0.0f);
			} catch (Exception e5) {
				return 0.0d;
			}
		}
	}

	private JSONArray getPublicKeyHashes() {
		JSONArray array = new JSONArray();
		String[] hashes = Zcloud.readPublicKeyHashes();
		if (hashes == null) {
			return array;
		}

		for (String entry : hashes) {
			// 10 is the newline character. An entry "header\nvalue" contributes "value", and an
			// entry with no newline contributes nothing.
			int newline = entry.indexOf(10);
			// Keep only the part after the first line
			if (newline >= 0) {
				array.put(entry.substring(newline + 1));
			}
		}
		return array;
	}

	private JSONObject getThreatSummary(int threatTypeValue) throws JSONException {
		Iterator<Threat> iterator = ThreatUtil.getAllThreats(ThreatType.getThreatType(threatTypeValue)).iterator();
		// Starting at Integer.MAX_VALUE means an empty threat list reports count 0, seconds_since
		// 2147483647 and an empty latest_threat_uuid.
		int minSeconds = Integer.MAX_VALUE;
		String latestUuid = "";
		int totalCount = 0;
		int activeCount = 0;
		while (iterator.hasNext()) {
			Threat threat = iterator.next();
			totalCount++;
			if (!threat.mitigated) {
				activeCount++;
			}
			// The smallest elapsed time marks the newest threat; on a tie the first one iterated
			// keeps its place because the comparison is strict.
			int timeDiff = (int) ((System.currentTimeMillis() - threat.threatTime) / 1000L);
			if (timeDiff < minSeconds) {
				latestUuid = threat.threatUUID;
				minSeconds = timeDiff;
			}
		}
		JSONObject summary = new JSONObject();
		summary.put("count", totalCount);
		summary.put("active_count", activeCount);
		summary.put("seconds_since", minSeconds);
		summary.put("latest_threat_uuid", latestUuid);
		return summary;
	}

	private boolean storeValue(Context context, String key, Object value, String suiteName, boolean fallback) {
		if (suiteName == null) {
			// With the force flag the value must be a Number and is truncated to a long, e.g. 2.7
			// is stored as 2. Otherwise a Boolean stays boolean, any other Number becomes a float
			// (3 is stored as 3.0), and everything else is stored as its toString text.
			if (fallback) {
				ZipsStatistics.setStat(key, ((Number) value).longValue());
			} else if (value instanceof Boolean) {
				ZipsStatistics.setBooleanStat(key, (Boolean) value);
			} else if (value instanceof Number) {
				ZipsStatistics.setStat(key, ((Number) value).floatValue());
			} else {
				ZipsStatistics.setStat(key, value.toString());
			}
			return true;
		}
		// The suite path applies the same type rules; apply() writes to disk asynchronously, so
		// the true result does not mean the write has completed.
		if (fallback) {
			SharedPreferences.Editor editor1 = context.getSharedPreferences(suiteName, Context.MODE_PRIVATE)
					.edit()
					.putLong(key, ((Number) value).longValue());
			editor1.apply();
		} else if (!(value instanceof Boolean)) {
			if (!(value instanceof Number)) {
				context.getSharedPreferences(suiteName, Context.MODE_PRIVATE)
						.edit()
						.putString(key, value.toString())
						.apply();
			} else {
				SharedPreferences.Editor editor3 = context.getSharedPreferences(suiteName, Context.MODE_PRIVATE)
						.edit()
						.putFloat(key, ((Number) value).floatValue());
				editor3.apply();
			}
		} else {
			SharedPreferences.Editor editor4 = context.getSharedPreferences(suiteName, Context.MODE_PRIVATE)
					.edit()
					.putBoolean(key, (Boolean) value);
			editor4.apply();
		}
		return true;
	}

	private static void logDebug(String message) {
		// The class-name prefix lets these lines be found among other ZLog output.
		ZLog.i("DynamicDetectionFunctions: " + message);
	}

	private String getConfigValue(Context context, String key, String suiteName) {
		// Fixed keys resolve to URLs held by ZDetectionUrls, and the SafetyNet key to the "apikey"
		// entry of the "safety_net" preferences; other keys read a suite file, with an empty
		// default, or a stat when no suite is named.
		if (key.equals("dd_dangerzone_url")) {
			return ZDetectionUrls.getUrl("STAT_DANGERZONE_URL");
		}
		if (key.equals("dd_filterscan_url")) {
			return ZDetectionUrls.getUrl("FILTER_SCAN_URL");
		}
		if (key.equals("dd_safetynet_key")) {
			return context.getSharedPreferences("safety_net", Context.MODE_PRIVATE).getString("apikey", "");
		}
		if (key.equals("dd_zphish_url")) {
			return ZDetectionUrls.getUrl("STAT_SITEINSIGHT_URL");
		}
		if (key.equals("dd_remotemalware_url")) {
			return ZDetectionUrls.getUrl("MALWARE_URL");
		}
		if (key.equals("dd_zphishing_db_url")) {
			return ZDetectionUrls.getUrl("PHISHING_DB_URL");
		}
		if (suiteName == null) {
			return ZipsStatistics.getStat(key);
		}
		return context.getSharedPreferences(suiteName, Context.MODE_PRIVATE).getString(key, "");
	}

	private boolean reportZblbQuery(JSONArray apps, boolean isLocal) throws JSONException {
		// Each app object must carry filename, package, app_name, version, subject, signature,
		// permissions, activities, services, receivers and features; a missing field throws
		// JSONException and no event is sent, because the event is built only after the loop. Only
		// detected_locally is optional and defaults to false.
		logDebug("zmalware_zblb_report: " + apps.length() + " installed: " + isLocal);
		// An empty array sends nothing but still returns true.
		if (apps.length() > 0) {
			ZipsZcloud.zEventBLBQueryAndroid.Builder builder = ZipsZcloud.zEventBLBQueryAndroid.newBuilder();
			for (int i = 0; i < apps.length(); i++) {
				JSONObject app = apps.getJSONObject(i);
				logDebug("\tApp: " + app.toString());
				ZipsZcloud.app_information_android.Builder appBuilder = ZipsZcloud.app_information_android.newBuilder();
				appBuilder.setFilename(app.getString("filename"));
				appBuilder.setPackage(app.getString("package"));
				appBuilder.setAppName(app.getString("app_name"));
				appBuilder.setVersion(app.getString("version"));
				ZipsZcloud.app_information_android.Subject.Builder subjectBuilder =
						ZipsZcloud.app_information_android.Subject.newBuilder();
				JSONArray subjectArray = app.getJSONArray("subject");
				for (int j = 0; j < subjectArray.length(); j++) {
					JSONObject subject = subjectArray.getJSONObject(j);
					subjectBuilder.addProperties(
							ZipsZcloud.app_information_android.KeyValue.newBuilder()
									.setKey(subject.getString("key"))
									.setValue(subject.getString("value")));
				}
				appBuilder.setSubject(subjectBuilder);
				appBuilder.setSignature(app.getString("signature"));
				JSONArray permissions = app.getJSONArray("permissions");
				for (int k = 0; k < permissions.length(); k++) {
					appBuilder.addPermissions(permissions.getString(k));
				}
				JSONArray activities = app.getJSONArray("activities");
				for (int k = 0; k < activities.length(); k++) {
					appBuilder.addActivities(activities.getString(k));
				}
				JSONArray services = app.getJSONArray("services");
				for (int k = 0; k < services.length(); k++) {
					appBuilder.addServices(services.getString(k));
				}
				JSONArray receivers = app.getJSONArray("receivers");
				for (int k = 0; k < receivers.length(); k++) {
					appBuilder.addReceivers(receivers.getString(k));
				}
				JSONArray features = app.getJSONArray("features");
				for (int k = 0; k < features.length(); k++) {
					JSONObject feature = features.getJSONObject(k);
					ZipsZcloud.app_information_android.Feature.Builder featureBuilder =
							ZipsZcloud.app_information_android.Feature.newBuilder();
					// Feature type, size and crc16 are read as ints and the hash as a string, one
					// Feature per entry.
					featureBuilder.setType(ZipsZcloud.app_information_android.FeatureType.forNumber(feature.getInt("type")));
					featureBuilder.setSize(feature.getInt("size"));
					featureBuilder.setCrc16(feature.getInt("crc16"));
					featureBuilder.setHash(feature.getString("hash"));
					appBuilder.addFeatures(featureBuilder);
				}
				// The category is chosen once per call from the flag, so every app in one report
				// is either INSTALLED or DOWNLOADED.
				ZipsZcloud.ScanCategory scanCategory = ZipsZcloud.ScanCategory.DOWNLOADED;
				if (isLocal) {
					scanCategory = ZipsZcloud.ScanCategory.INSTALLED;
				}
				appBuilder.setScanCategory(scanCategory);
				appBuilder.setDetectedLocally(app.optBoolean("detected_locally"));
				builder.addApps(appBuilder);
			}
			ZipsZcloud.zIPSEvent event = ZipsZcloud.zIPSEvent.newBuilder()
					.setZblbQueryAndroid(builder)
					.build();
			// All apps go out together as a single zIPSEvent under the BLB query event name.
			Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_ZBLB_QUERY_ANDROID, event);
		}
		return true;
	}
}
