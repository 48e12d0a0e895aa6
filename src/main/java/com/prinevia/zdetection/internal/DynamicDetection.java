/*
 * Runs the dynamic detection engine (ZDD): start builds the ZDD, subscribes to device events,
 * loads the monitored rule urls and replays active threats, while stop removes the callbacks,
 * subscriptions, ZDD and executor so that start can run again. Each event subscription only queues
 * a task on a single-thread executor. Package-level handlers such as onDynamicThreatReceived,
 * onDynamicThreatMitigated, logActiveRules and logRuleRunResult turn ZDD JSON into debug logs,
 * rule statistics, local threat records and cloud threat-detected events. Url config arrives
 * through updateDynamicConfig and is stored encoded in statistics; refreshDynamicUrls reads it
 * back and picks the list for the current run level. The zdd field doubles as the started flag,
 * and methods that use it without a null check need start to have run.
 */
package com.prinevia.zdetection.internal;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.prinevia.config.Version;
import com.prinevia.zdd.Base64XorCodec;
import com.prinevia.zdd.SslContextHolder;
import com.prinevia.zdd.ZDD;
import com.prinevia.zdd.ZDDListener;
import com.prinevia.zdeviceevents.ListenerHandle;
import com.prinevia.zdetection.WifiHelper;
import com.prinevia.zdetection.api.v1.Threat;
import com.prinevia.zdetection.api.v1.ThreatCallback;
import com.prinevia.zdetection.api.v1.ThreatMitigationCallback;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.apisecurity.PinnedCertStore;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zdeviceevents.DeviceEventListener;
import com.prinevia.zdeviceevents.JSON;
import com.prinevia.zdeviceevents.ZDeviceEvents;
import com.prinevia.zdeviceevents.ZDeviceEventsCallback;
import com.prinevia.zips.ZIAPInterface;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lifecycle and config methods (start, stop, updateDynamicConfig, refreshDynamicUrls, onZddEvent)
 * are synchronized on the instance, so they never interleave with each other; the event handlers
 * at the end are not synchronized and rely on the single-thread executor to serialize their work.
 */
public class DynamicDetection {
    /**
     * Non-null exactly between start and stop: start returns early when it is set, and stop
     * returns early when it is null.
     */
    private ZDD zdd;
    /**
     * Only start and stop touch this: start creates it and registers it with the ZDD, and stop
     * drops the reference.
     */
    private DynamicDetectionFunctions zddWatcher;
    /**
     * Set by start and kept after stop; mitigateThreat, onDynamicThreatMitigated and the
     * unsecured-wifi branch of reportDynamicThreat all read it, so they need start to have run at
     * least once.
     */
    private Context context;
    /**
     * A single thread, so queued event work runs one task at a time in submission order; it is
     * null outside start..stop.
     */
    private ExecutorService executor;
    /**
     * Holds the handles returned by listen in start; stop passes each one to unlisten and then
     * clears the list, so a later start begins with an empty list.
     */
    private final List<ListenerHandle> listeners = new ArrayList<>();
    // BSSID of the network last reported as unsecured
    private String lastBssid = "";

    /**
     * Kept as fields so that the very instances added in registerThreatCallbacks can be removed
     * again in stop.
     */
    private ThreatCallback threatCallback = new ThreatForwarder(this);
    /**
     * Method reference to the static sendThreatMitigated, which turns each mitigation into a
     * device event.
     */
    private ThreatMitigationCallback mitigationCallback = DynamicDetection::sendThreatMitigated;

    /**
     * Created once per instance and subscribed in start; the topic each one is bound to is given
     * in start's listen calls.
     */
    private DeviceEventListener onThreatListener = new DeviceEventRelay(this);
    private DeviceEventListener onThreatMitigatedListener = new DeviceEventForwarder(this);
    private DeviceEventListener onRuleRunStartListener = new DeviceEventListenerAdapter(this);
    private DeviceEventListener onRuleRunCompleteListener = new RuleRunCompleteForwarder(this);
    private DeviceEventListener langUpdatedListener = new LangUpdatedForwarder(this);

    /**
     * A shared singleton instance, handed to the ZDD constructor in start instead of this object.
     */
    private ZDDListener zddListener = CoreStaticForwarder.INSTANCE;

    private DeviceEventListener runLevelChangedListener = new RunLevelChangedForwarder(this);
    private DeviceEventListener rulesUpdatedListener = new RulesUpdatedForwarder(this);
    private DeviceEventListener downloadStartListener = new DownloadStartForwarder(this);
    private DeviceEventListener downloadCompleteListener = new DownloadCompleteForwarder(this);

    /**
     * A second call while started only logs. The order below matters: subscriptions are taken
     * before the ZDD exists, the ZDD is built before refreshDynamicUrls (which dereferences zdd),
     * and Android events plus the installed-apps watch rule are enabled last.
     */
    public synchronized void start(Context context) {
        logDynamicInfo("start()");
        if (zdd != null) {
            logDynamicInfo("\tAlready started.");
            return;
        }

        logDynamicInfo("\tInitializing zDD.");

        try {
            // A failure to build the pinned SSL context, including any Error, is printed and start
            // continues, leaving SslContextHolder.defaultContext as it was.
            SslContextHolder.defaultContext = PinnedCertStore.getInstance().getContext();
        } catch (Error | CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
        }

        // Context is used for getting directory for ZDD
        this.context = context;

        String dirBase = context.getFilesDir().getAbsolutePath();
        // This same config value is the codec key that updateDynamicConfig encodes with and
        // refreshDynamicUrls decodes with; here it is also passed to the ZDD constructor.
        String encryptedThreatCursor = ZIAPInterface.getConfigValue("EncryptedThreatCursor:s");
        executor = Executors.newSingleThreadExecutor();

        // Each handle is added to listeners so stop can unsubscribe it.
        listeners.add(ZDeviceEvents.getInstance().listen("com.prinevia.zdd.runlevel.changed", runLevelChangedListener));

        listeners.add(ZDeviceEvents.getInstance().listen("com.prinevia.zdd.download_start", downloadStartListener));
        listeners.add(ZDeviceEvents.getInstance().listen("com.prinevia.zdd.download_complete", downloadCompleteListener));
        listeners.add(ZDeviceEvents.getInstance().listen("com.prinevia.zdd.onThreat", onThreatListener));
        listeners.add(ZDeviceEvents.getInstance().listen("com.prinevia.zdd.onThreatMitigated", onThreatMitigatedListener));

        listeners.add(ZDeviceEvents.getInstance().listen("com.prinevia.zdd.onRuleRunStart", onRuleRunStartListener));
        listeners.add(ZDeviceEvents.getInstance().listen("com.prinevia.zdd.onRuleRunComplete", onRuleRunCompleteListener));
        listeners.add(ZDeviceEvents.getInstance().listen("com.prinevia.rules.updated", rulesUpdatedListener));
        listeners.add(ZDeviceEvents.getInstance().listen("com.prinevia.lang.updated", langUpdatedListener));

        zdd = new ZDD(context, dirBase, encryptedThreatCursor, zddListener);
        zddWatcher = new DynamicDetectionFunctions(context);
        zddWatcher.register(zdd);

        // Adds the embedded url and the stored urls for the current run level; it must follow the
        // ZDD construction because it uses zdd directly.
        refreshDynamicUrls();
        zdd.checkRulesForUpdates();
        // Replays the threats that are already active, then registers the callbacks for new ones.
        registerThreatCallbacks();
        zdd.enableAndroidEvents();
        // This rule name is also the one that logScanEvent and logActiveRules single out.
        zdd.addWatchRule("zmalware_installed_apps");
    }

    /**
     * Each active threat is passed to threatCallback with a null uri and then to mitigateThreat,
     * so threats raised before this start go through the same path as new ones. Only after that
     * are the two callbacks added to ZDetectionInternal.
     */
    void registerThreatCallbacks() {
        for (com.prinevia.zdetection.db.model.Threat threat : ThreatUtil.getAllActiveThreats()) {
            threatCallback.onThreat(null, threat);
            mitigateThreat(threat);
        }
        ZDetectionInternal.addThreatCallback(threatCallback);
        ZDetectionInternal.addThreatMitigationCallback(mitigationCallback);
    }

    /**
     * Stores the cloud-provided url list for refreshDynamicUrls. Example: two PROD entries and one
     * QA entry give {"qa":[{url,key}],"beta":[],"prod":[{..},{..}]}. Entries of any other level
     * are dropped. The JSON is encoded and written to STAT_DYNAMIC_CONF, replacing the previous
     * config.
     */
    synchronized void updateDynamicConfig(List<ZipsZcloud.zDynamicThreatUrl> newUrls) {
        // An empty list keeps the previously stored config rather than wiping it.
        if (newUrls.isEmpty()) {
            ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Got empty DD config from vpc - ignoring");
            return;
        }

        try {
            ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Got new DD config from vpc");

            JSONObject urlsJsonObject = new JSONObject();
            JSONArray qaUrlArray = new JSONArray();
            JSONArray betaUrlArray = new JSONArray();
            JSONArray prodUrlArray = new JSONArray();

            for (ZipsZcloud.zDynamicThreatUrl zDynamicThreat : newUrls) {
                JSONObject obj = new JSONObject();
                obj.put("url", zDynamicThreat.getUrl());
                obj.put("key", zDynamicThreat.getKey());
                switch (zDynamicThreat.getLevel()) {
                    case BETA:
                        betaUrlArray.put(obj);
                        break;
                    case PROD:
                        prodUrlArray.put(obj);
                        break;
                    case QA:
                        qaUrlArray.put(obj);
                        break;
                    default:
                        break;
                }
            }

            // All three keys are written even when their arrays are empty, so getJSONArray in
            // refreshDynamicUrls finds whichever level it asks for.
            urlsJsonObject.put("qa", qaUrlArray);
            urlsJsonObject.put("beta", betaUrlArray);
            urlsJsonObject.put("prod", prodUrlArray);

            String encryptedUrlsJson = Base64XorCodec.encodeBase64Xor(urlsJsonObject.toString(), ZIAPInterface.getConfigValue("EncryptedThreatCursor:s"));
            ZipsStatistics.setStat("STAT_DYNAMIC_CONF", encryptedUrlsJson);
            ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Saved new DD config from vpc. urls:" + newUrls.size());

            // Runs only when started; otherwise the next start reads the stored config. Unlike
            // onZddEvent, this path does not call clearStoredUrls first.
            if (zdd != null) {
                refreshDynamicUrls();
            }
        } catch (JSONException e) {
            // the new config is dropped if it cannot be serialized
        }
    }

    /**
     * Requires zdd to be non-null; start calls it after construction, and the other two callers
     * check first. The embedded asset url is added first, so it is monitored even with no cloud
     * config, and then every url/key pair of the run level's list is added. Run level 3 maps to
     * qa, 2 to beta, and any other value to prod.
     */
    private synchronized void refreshDynamicUrls() {
        zdd.addUrlForMonitoring("assets://zembed", "2:qwNBqhUYm+G6ZuBddI+z+g==:KJ6A2UlDUv4V6KF/VBdqQhM1gl4U1o5w3GaSt1enRNk=");
        long runLevel = ZipsStatistics.getLStat("STAT_DYNAMIC_RUNLEVEL");
        // the QA run level (3) is only kept in non-release builds
        if (runLevel == 3L && Version.IS_RELEASE_VER) {
            // The downgrade is persisted, so later refreshes also see level 1. Example: a stored 3
            // in a release build becomes 1 and the "prod" list is loaded.
            ZipsStatistics.setStat("STAT_DYNAMIC_RUNLEVEL", 1L);
            ZDetectionInternal.logEvent(ZLogLevel.WARNING, "ZDD was set in QA mode, but this is not a QA build. Changing to ZDD Production.");
            runLevel = 1L;
        }

        String encryptedUrls = ZipsStatistics.getStat("STAT_DYNAMIC_CONF");
        // A missing or empty config leaves only the embedded url registered.
        if (TextUtils.isEmpty(encryptedUrls)) {
            ZLog.d("No ZDD Urls available");
            return;
        }

        // Must use the same key as updateDynamicConfig; text that does not decode to valid JSON
        // ends in the catch with no cloud urls added.
        String decodedUrlsJsonString = Base64XorCodec.decodeBase64Xor(encryptedUrls, ZIAPInterface.getConfigValue("EncryptedThreatCursor:s"));
        try {
            JSONObject urlsObject = new JSONObject(decodedUrlsJsonString);
            String level;
            if (runLevel == 3L) {
                level = "qa";
            } else if (runLevel == 2L) {
                level = "beta";
            } else {
                level = "prod";
            }
            // Throws if the stored object lacks this level, which ends the refresh before any
            // cloud url is added.
            JSONArray urlsArray = urlsObject.getJSONArray(level);

            for (int i = 0; i < urlsArray.length(); i++) {
                JSONObject urlKeyObject = urlsArray.getJSONObject(i);
                String url = urlKeyObject.getString("url");
                String key = urlKeyObject.getString("key");
                // Urls that start with one fixed host prefix are rewritten to another before
                // monitoring; urls without that prefix pass through unchanged.
                url = url.replace("https://s3.amazonaws.com/rules.example/", "https://cdn.vendor.example/");
                zdd.addUrlForMonitoring(url, key);
            }
        } catch (JSONException e) {
            // a malformed stored config stops adding further urls
        }
    }

    /**
     * Tears down callbacks first, then subscriptions, Android events, the ZDD and finally the
     * executor. shutdown still runs tasks that are already queued but accepts no new ones. Nulling
     * zdd lets a later start rebuild everything; context and lastBssid are kept.
     */
    public synchronized void stop() {
        logDynamicInfo("stop()");
        if (zdd == null) {
            return;
        }

        ZDetectionInternal.removeThreatCallback(threatCallback);
        ZDetectionInternal.removeThreatMitigationCallback(mitigationCallback);
        // unsubscribe whatever we're subscribed to
        for (ListenerHandle handle : listeners) {
            ZDeviceEvents.getInstance().unlisten(handle);
        }
        listeners.clear();

        zdd.disableAndroidEvents();
        zdd.stop();
        executor.shutdown();
        executor = null;
        zdd = null;
        zddWatcher = null;
    }

    /**
     * Used as mitigationCallback. It casts to the database Threat model, so it expects only
     * threats of that class, and it submits com.prinevia.threat.mitigated carrying the legacy id
     * and the uuid.
     */
    private static void sendThreatMitigated(Uri uri, Threat inThreat) {
        com.prinevia.zdetection.db.model.Threat threat = (com.prinevia.zdetection.db.model.Threat) inThreat;
        ZDeviceEvents.getInstance().submit("com.prinevia.threat.mitigated", JSON.put("legacyThreatId", threat.getThreatInternalID()).and("uuid", threat.getThreatUUID()).toString());
    }

    /**
     * Needs a started instance, because zdd is used without a null check. The three-field test is
     * the same one mitigateThreat uses to leave a threat active. A passing threat gets a ZDD
     * mitigation watcher and a threat.new event; a failing one is only logged as unwatchable.
     */
    final void watchThreatForMitigation(Uri uri, Threat inThreat) {
        com.prinevia.zdetection.db.model.Threat threat = (com.prinevia.zdetection.db.model.Threat) inThreat;
        // only a threat with a uuid, a dynamic internal name and a dynamic trigger can be watched by ZDD
        if (!TextUtils.isEmpty(threat.getThreatUUID())
                && !TextUtils.isEmpty(threat.getDynamicInternalName())
                && !TextUtils.isEmpty(threat.getDynamicTrigger())) {
            zdd.addMitigationWatcherForThreat(threat.getThreatUUID(), threat.getDynamicInternalName(), threat.getDynamicTrigger());
            ZDeviceEvents.getInstance().submit("com.prinevia.threat.new", JSON.put("legacyThreatId", threat.getThreatInternalID())
                    .and("uuid", threat.getThreatUUID()).toString());
            return;
        }
        ZLog.e("Unable to watch threat for mitigations with DD", "uuid", threat.getThreatUUID(), "type", threat.getThreatType());
    }

    /**
     * Threats that fail the ZDD test are marked mitigated locally, except for the four listed
     * types, which stay active. Example: a threat with an empty dynamic trigger and type
     * SYSTEM_TAMPERING is left alone, while the same threat with any other type is marked
     * mitigated.
     */
    void mitigateThreat(com.prinevia.zdetection.db.model.Threat threat) {
        // threats raised by ZDD stay active and are watched for mitigation instead
        if (!TextUtils.isEmpty(threat.getThreatUUID())
                && !TextUtils.isEmpty(threat.getDynamicInternalName())
                && !TextUtils.isEmpty(threat.getDynamicTrigger())) {
            return;
        }
        ThreatType threatType = threat.getThreatType();
        if (threatType != ThreatType.SYSTEM_TAMPERING
                && threatType != ThreatType.VULNERABLE_NON_UPGRADEABLE_ANDROID_VERSION
                && threatType != ThreatType.ANDROID_NOT_UPDATED
                && threatType != ThreatType.OUT_OF_COMPLIANCE_APP) {
            threat.setMitigated(context);
        }
    }

    /**
     * Every key read with a get call is required; a missing or mistyped one throws and skips both
     * the debug log and the stats update. The debug text looks like "name : true(Mitigation)" on
     * success, or "name error : (Mitigation)message" when error is non-empty.
     */
    private static void logRuleRunResult(String json) {
        String internalName;
        try {
            JSONObject ruleResultJson = new JSONObject(json);
            internalName = ruleResultJson.getString("internalName");
            String forensicJson = ruleResultJson.getString("forensicJson");
            String error = ruleResultJson.getString("error");
            boolean isMitigation = ruleResultJson.getBoolean("isMitigation");
            boolean isTriggered = ruleResultJson.getBoolean("triggered");
            int timeTakenSeconds = ruleResultJson.getInt("timeTaken");
            if (TextUtils.isEmpty(error)) {
                ZDetectionInternal.getDebugLogger().logRuleResultEvent(internalName + " : " + isTriggered + (isMitigation ? "(Mitigation)" : ""), forensicJson);
            } else {
                ZDetectionInternal.getDebugLogger().logRuleResultEvent(internalName + " error : " + (isMitigation ? "(Mitigation)" : "") + error, null);
            }

            ZLog.d("dynamicRuleRunCompleteCallback", "internalName", internalName);
            JSONObject statsObject;
            // Stored stats that don't parse as a JSON object start over from an empty object.
            try {
                statsObject = new JSONObject(ZipsStatistics.getStat("STAT_RULE_STATS"));
            } catch (JSONException e) {
                statsObject = new JSONObject();
            }

            // Both maps are created on first use, so a rule never seen before can get entries
            // below.
            if (!statsObject.has("runtimes")) {
                statsObject.put("runtimes", new JSONObject());
            }

            if (!statsObject.has("runcounts")) {
                statsObject.put("runcounts", new JSONObject());
            }

            // add to the cumulative runtime.
            JSONObject runTimesObject = statsObject.getJSONObject("runtimes");
            JSONObject ruleRunCounts = statsObject.getJSONObject("runcounts");
            // Worked example: stored runtimes {"r":10} and runcounts {"r":2}, with timeTaken 4,
            // become runtimes {"r":14} and runcounts {"r":3}. A rule seen for the first time gets
            // runtime 4 and count 1.
            long lastRunTime = runTimesObject.has(internalName) ? runTimesObject.optLong(internalName) : 0;

            // get the current runtime and add it to the global count.
            lastRunTime += timeTakenSeconds;
            runTimesObject.put(internalName, lastRunTime);
            // count the number of times this rule has run.
            if (!ruleRunCounts.has(internalName)) {
                ruleRunCounts.put(internalName, 1);
            } else {
                ruleRunCounts.put(internalName, ruleRunCounts.getLong(internalName) + 1);
            }

            // The whole object is written back, so every rule's totals live in the single
            // STAT_RULE_STATS value.
            ZipsStatistics.setStat("STAT_RULE_STATS", statsObject.toString());
        } catch (JSONException e) {
            // malformed rule results are not logged
        }
    }

    private static void logDownloadFinished(String domain) {
        ZDetectionInternal.getDebugLogger().logDownloadBeginEvent("Downloaded : " + domain);
    }

    /**
     * This and the other static entry points below (logDownloadBegin, onDownloadComplete,
     * onRuleRunStart, onRuleLog) only log. None of them touches instance state, so they work
     * without a started instance.
     */
    static void onRuleRunComplete(String ruleResultJson) {
        logRuleRunResult(ruleResultJson);
    }

    static void logDownloadBegin(String domain) {
        ZDetectionInternal.getDebugLogger().logDownloadBeginEvent("Downloading : " + domain);
    }

    static void onDownloadComplete(String domain) {
        logDownloadFinished(domain);
    }

    static void onRuleRunStart(String ruleJson) {
        logRuleBeginEvent(ruleJson);
    }

    static void onRuleLog(String ruleName, String message) {
        logScanEvent(ruleName, message);
    }

    private static void logScanEvent(String ruleName, String message) {
        // Only log lines from the installed-apps rule reach the scan log, with surrounding
        // whitespace trimmed.
        if (ruleName.equals("zmalware_installed_apps")) {
            ZDetectionInternal.getDebugLogger().logScanEvent(message.trim());
        }
    }

    /**
     * Logs "name : Start (Mitigation)" or "name : Start "; a missing internalName or isMitigation
     * drops the event.
     */
    private static void logRuleBeginEvent(String inJson) {
        try {
            JSONObject obj = new JSONObject(inJson);
            String ruleName = obj.getString("internalName");
            boolean isMitigation = obj.getBoolean("isMitigation");
            ZDetectionInternal.getDebugLogger().logRuleBeginEvent(ruleName + " : Start " + (isMitigation ? "(Mitigation)" : ""));
        } catch (JSONException e) {
            // malformed rule start events are not logged
        }
    }

    /**
     * Called from logActiveRules for the installed-apps rule. It stores the parsed updatedDate as
     * milliseconds since the epoch, and the quoted 'Z' in the pattern is matched as literal text.
     */
    private void saveMalwareUpdateDate(JSONObject ruleJson) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            Date parsedDate = sdf.parse(ruleJson.getString("updatedDate"));
            if (parsedDate != null) {
                ZipsStatistics.setStat("STAT_MALWARE_UPDATE_DATE", parsedDate.getTime());
            }
        } catch (Exception e) {
            // a missing or unparsable date keeps the stored one
        }
    }

    /**
     * Parses the payload and hands the object to the threat response manager; a payload that is
     * not a JSON object is dropped.
     */
    static void forwardThreatResponse(String json) {
        try {
            ZDetectionInternal.getThreatResponseManager().handleEvent(new JSONObject(json));
        } catch (JSONException e) {
            // malformed events are ignored
        }
    }

    /**
     * Needs a started instance, because zdd is used without a null check. It builds one text
     * block, e.g. "zrule:3: Active" followed by "\tdefs:7" per definition file, or "zrule:3:
     * reason" for a rule not allowed to run, and logs it once at the end. Any JSONException stops
     * the loop, so nothing is logged and later rules' update dates are not saved.
     */
    final void logActiveRules() {
        try {
            JSONArray rules = new JSONArray(zdd.getAllRulesAsJson());
            StringBuilder logOutput = new StringBuilder();

            for (int i = 0; i < rules.length(); i++) {
                JSONObject rule = rules.getJSONObject(i);
                String title = rule.getString("internalName");
                int version = rule.getInt("version");
                JSONArray definitions = rule.optJSONArray("threatDefinitionFiles");

                if (!rule.getBoolean("isRuleAllowedToRun")) {
                    logOutput.append(title).append(":").append(version).append(": ").append(rule.getString("isRuleAllowedToRun_Reason")).append("\n");
                } else {
                    logOutput.append(title).append(":").append(version).append(": Active\n");
                    if (definitions != null) {
                        if (definitions.length() > 0) {
                            for (int def = 0; def < definitions.length(); def++) {
                                JSONObject defJson = definitions.getJSONObject(def);
                                String defTitle = defJson.getString("title");
                                int defVersion = defJson.getInt("version");
                                logOutput.append("\t").append(defTitle).append(":").append(defVersion).append("\n");
                            }
                        }
                    }
                }
                // The update date is saved whether or not the rule is allowed to run.
                if (title.equals("zmalware_installed_apps")) {
                    saveMalwareUpdateDate(rule);
                }
            }
            ZDetectionInternal.getDebugLogger().logActiveRuleEvent(logOutput.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void logDynamicInfo(String msg) {
        ZLog.i("DynamicDetection: " + msg);
    }

    /**
     * Looks up the stored threat by the event's threatID, then either marks it mitigated and logs
     * that, or logs that no such threat exists.
     */
    final void onDynamicThreatMitigated(String json) {
        try {
            ZLog.d("dynamicThreatMitigationCallback", json);
            String threatID = new JSONObject(json).getString("threatID");

            com.prinevia.zdetection.db.model.Threat mitigatedThreat = ThreatUtil.getThreat(context, threatID);
            if (mitigatedThreat != null) {
                ZDetectionInternal.getDebugLogger().logRuleResultEvent("Mitigated " + threatID + " : " + mitigatedThreat.getDynamicInternalName(), null);
                mitigatedThreat.setMitigated(context);
            } else {
                ZDetectionInternal.getDebugLogger().logRuleResultEvent("Mitigated " + threatID + " but threat not found", null);
            }
        } catch (JSONException e) {
            // malformed mitigation events are ignored
        }
    }

    /**
     * A threat that is already active under the mapped type with the same internalName and
     * triggerValue is dropped, so repeated ZDD reports produce one cloud event. Otherwise it is
     * logged and reported. A JSONException from reportDynamicThreat stops the report after the
     * debug line has already been written.
     */
    final void onDynamicThreatReceived(String json) {
        try {
            ZLog.d("dynamicThreatCallback", json);
            JSONObject threatJson = new JSONObject(json);
            int legacyThreatId = threatJson.getInt("legacyThreatId");
            String internalName = threatJson.getString("internalName");
            String triggerValue = threatJson.getString("triggerValue");
            String forensicJson = threatJson.getString("forensicJson");

            // a negative legacy id falls back to threat type 98
            for (com.prinevia.zdetection.db.model.Threat threat : ThreatUtil.getActiveThreats(ThreatType.getThreatType(legacyThreatId < 0 ? 98 : legacyThreatId))) {
                if (internalName.equals(threat.getDynamicInternalName()) && triggerValue.equals(threat.getDynamicTrigger())) {
                    ZLog.d("Already reported this threat", "internalName", internalName, "triggerValue", triggerValue,
                            "existingThreatType", threat.getThreatType(), "existingThreatID", threat.getThreatUUID());
                    return;
                }
            }

            ZDetectionInternal.getDebugLogger().logRuleResultEvent(internalName + " : sent threat event", forensicJson);
            reportDynamicThreat(internalName, triggerValue, legacyThreatId, forensicJson);
        } catch (JSONException e) {
            // malformed threat events are ignored
        }
    }

    /**
     * Builds a zEventThreatDetected carrying the dynamic name, trigger and raw forensic JSON, then
     * picks a type and copies the forensic fields for that legacy id. Most fields use opt calls
     * with a default, so a missing key yields "", 0, 0.0 or the given default instead of failing;
     * the getJSONArray and getJSONObject calls throw to the caller.
     */
    private void reportDynamicThreat(String internalName, String triggerValue,
                                     int legacyEventId, String json) throws JSONException {
        JSONObject dynamicForensicJsonObject = new JSONObject(json);
        ZipsZcloud.zEventThreatDetected.Builder threatEventBuilder =
                ZipsZcloud.zEventThreatDetected.newBuilder()
                        .setDynamicInternalName(internalName)
                        .setDynamicTrigger(triggerValue)
                        .setDynamicForensicJson(json);

        logDynamicInfo("Reporting dynamic threat as " + legacyEventId + " with forensics " + json);

        // some threat types are matched by their ordinal, so the order of the checks matters
        if (legacyEventId == 35) {
            threatEventBuilder.setType(ZipsZcloud.threat_type.SSL_MITM.ordinal())
                    .setSslMitmContent(dynamicForensicJsonObject.optString("SslMitmContent", ""))
                    .setSslMitmCertificate(dynamicForensicJsonObject.optString("SslMitmCertificate", ""));
        } else if (legacyEventId == 39) {
            threatEventBuilder.setType(ZipsZcloud.threat_type.DEVICE_ROOTED.ordinal())
                    .setJsonJailbreakReasons(dynamicForensicJsonObject.optString("Reasons", ""));
        } else if (legacyEventId == 37) {
            threatEventBuilder
                    .setType(ZipsZcloud.threat_type.SYSTEM_TAMPERING.ordinal())
                    .setJsonJailbreakReasons(dynamicForensicJsonObject.optString("Reasons", ""))
                    .setSystemTamperingReasons(dynamicForensicJsonObject.optString("Reasons", ""));
        } else if (legacyEventId == 9) {
            threatEventBuilder.setType(ZipsZcloud.threat_type.MALICIOUS_WEBSITE.ordinal())
                    .setHostAttack(ZipsZcloud.zEventThreatDetected.zHostAttack.newBuilder()
                            .setSuspectedUrl(dynamicForensicJsonObject.optString("SuspectedUrl", "")));
        } else if (legacyEventId == 72) {
            threatEventBuilder.setType(ZipsZcloud.threat_type.MALICIOUS_WEBSITE_OPENED.ordinal())
                    .setHostAttack(ZipsZcloud.zEventThreatDetected.zHostAttack.newBuilder()
                            .setSuspectedUrl(dynamicForensicJsonObject.optString("SuspectedUrl", "")));
        } else if (legacyEventId == 13) {
            // A Downloaded value of true sets the scan category to DOWNLOADED, while false or
            // missing sets INSTALLED; the risk scale defaults to 5 and each match score to 5.0.
            ZipsZcloud.zEventThreatDetected.zHostAttack.Builder hostAttackBuilder =
                    ZipsZcloud.zEventThreatDetected.zHostAttack.newBuilder()
                            .setFilename(dynamicForensicJsonObject.optString("Filename", ""))
                            .setFileHash(dynamicForensicJsonObject.optString("FileHash", ""))
                            .setMalwareScanCategory(dynamicForensicJsonObject.optBoolean("Downloaded") ?
                                    ZipsZcloud.ScanCategory.DOWNLOADED : ZipsZcloud.ScanCategory.INSTALLED)
                            .setMalwareRiskScale(dynamicForensicJsonObject.optInt("MalwareRiskScale", 5))
                            .setProcess(dynamicForensicJsonObject.optString("Process", ""))
                            .setDetectedLocally(true)
                            .setMalwareThreatName(dynamicForensicJsonObject.optString("MalwareThreatName", ""))
                            .setApplication(dynamicForensicJsonObject.optString("Application", ""));

            // Matches and families are read only when present, and each element must be a JSON
            // object or getJSONObject throws.
            if (dynamicForensicJsonObject.has("MalwareMatches")) {
                JSONArray malwareMatchArray = dynamicForensicJsonObject.getJSONArray("MalwareMatches");
                for (int i = 0; i < malwareMatchArray.length(); i++) {
                    hostAttackBuilder
                            .addMalwareMatches(ZipsZcloud.zEventThreatDetected.zHostAttack.zMalwareMatch.newBuilder()
                                    .setName(malwareMatchArray.getJSONObject(i).optString("Name", ""))
                                    .setScore((float) malwareMatchArray.getJSONObject(i).optDouble("Score", 5.0))
                                    .build());
                }
            }

            threatEventBuilder.setType(ZipsZcloud.threat_type.APK_SUSPECTED.ordinal())
                    .setInstallerSource(dynamicForensicJsonObject.optString("InstallerSource", ""))
                    .setHostAttack(hostAttackBuilder)
                    .setCogitoIsMalware((float) dynamicForensicJsonObject.optDouble("CogitoScore", 0.0))
                    .setCogitoAttributes(dynamicForensicJsonObject.optString("CogitoAttributes", ""));
            if (dynamicForensicJsonObject.has("CogitoFamily")) {
                JSONArray cogitoFamilyArray = dynamicForensicJsonObject.getJSONArray("CogitoFamily");
                for (int i = 0; i < cogitoFamilyArray.length(); i++) {
                    JSONObject familyObject = cogitoFamilyArray.getJSONObject(i);
                    threatEventBuilder
                            .addCogitoFamilyScores(ZipsZcloud.zEventThreatDetected.cogito_family_score.newBuilder()
                                    .setFamily(familyObject.optString("family", ""))
                                    .setScore((float) familyObject.optDouble("score", 0.0))
                                    .build());
                }
            }
        } else if (legacyEventId == 14) {
            threatEventBuilder
                    .setType(ZipsZcloud.threat_type.SSL_STRIP.ordinal())
                    .setSslStripReply(dynamicForensicJsonObject.optString("SslStripReply", ""));
        } else if (legacyEventId == 15) {
            threatEventBuilder.setType(ZipsZcloud.threat_type.PROXY_CHANGE.ordinal())
                    .setProxyConf(ZipsZcloud.zEventThreatDetected.IpAddressChange.newBuilder()
                            .setIpBefore(dynamicForensicJsonObject.optString("IpBefore", ""))
                            .setIpAfter(dynamicForensicJsonObject.optString("IpAfter", "")));
        } else if (legacyEventId == 16) {
            threatEventBuilder.setType(ZipsZcloud.threat_type.GATEWAY_CHANGE.ordinal())
                    .setProxyConf(ZipsZcloud.zEventThreatDetected.IpAddressChange.newBuilder()
                            .setIpBefore(dynamicForensicJsonObject.optString("IpBefore", ""))
                            .setIpAfter(dynamicForensicJsonObject.optString("IpAfter", "")));
        } else if (legacyEventId == 17) {
            threatEventBuilder.setType(ZipsZcloud.threat_type.DNS_CHANGE.ordinal())
                    .setProxyConf(ZipsZcloud.zEventThreatDetected.IpAddressChange.newBuilder()
                            .setIpBefore(dynamicForensicJsonObject.optString("IpBefore", ""))
                            .setIpAfter(dynamicForensicJsonObject.optString("IpAfter", "")));
        } else if (legacyEventId == 23) {
            threatEventBuilder.setType(ZipsZcloud.threat_type.FILES_SYSTEM_CHANGED.ordinal())
                    .setFileSystemChange(ZipsZcloud.zEventThreatDetected.FileSystemChange.newBuilder()
                            .setChangeType(ZipsZcloud.zEventThreatDetected.FileSystemChange.type.SYSTEM_FILE)
                            .setEvent(dynamicForensicJsonObject.optString("Event", ""))
                            .setFileHash(dynamicForensicJsonObject.optString("Filehash", ""))
                            .setFullPath(dynamicForensicJsonObject.optString("Filename", "")));
        } else if (legacyEventId == ZipsZcloud.threat_type.RUNNING_AS_ROOT.ordinal()) {
            threatEventBuilder
                    .setType(ZipsZcloud.threat_type.RUNNING_AS_ROOT.ordinal())
                    .setHostAttack(ZipsZcloud.zEventThreatDetected.zHostAttack.newBuilder()
                            .setProcess(dynamicForensicJsonObject.optString("Process", ""))
                            .setDetectedLocally(true));
        } else if (legacyEventId == ZipsZcloud.threat_type.ABNORMAL_PROCESS_ACTIVITY.ordinal()) {
            threatEventBuilder
                    .setType(ZipsZcloud.threat_type.ABNORMAL_PROCESS_ACTIVITY.ordinal())
                    .setHostAttack(ZipsZcloud.zEventThreatDetected.zHostAttack.newBuilder()
                            .setProcess(dynamicForensicJsonObject.optString("Process", ""))
                            .setDetectedLocally(true));
        } else if (legacyEventId == 25) {
            threatEventBuilder
                    .setType(ZipsZcloud.threat_type.UNKNOWN_SOURCES_ON.ordinal());
        } else if (legacyEventId == 4) {
            ZipsZcloud.zEventThreatDetected.zNetworkAttack.Builder networkThreatBuilder =
                    ZipsZcloud.zEventThreatDetected.zNetworkAttack.newBuilder();
            networkThreatBuilder.setAttackerIp(dynamicForensicJsonObject.optString("AttackerIp", ""));
            networkThreatBuilder.setAttackerMac(dynamicForensicJsonObject.optString("AttackerMac", ""));

            ZipsZcloud.ArpTable.Builder arpBuilder = ZipsZcloud.ArpTable.newBuilder();
            // Unlike other branches, both ARP tables are required: a missing ArpTableBefore or
            // ArpTableAfter, or an entry without ip or mac, throws and the threat is not reported.
            JSONArray arpBeforeArray = dynamicForensicJsonObject.getJSONArray("ArpTableBefore");
            for (int i = 0; i < arpBeforeArray.length(); i++) {
                JSONObject arpElement = arpBeforeArray.getJSONObject(i);
                ZipsZcloud.ArpTable.Entry.Builder arpEntryBuilder = ZipsZcloud.ArpTable.Entry.newBuilder();
                arpEntryBuilder.setIp(arpElement.getString("ip"));
                arpEntryBuilder.setMac(arpElement.getString("mac"));
                arpBuilder.addTable(arpEntryBuilder);
            }
            networkThreatBuilder.setArpTableBefore(arpBuilder);

            // A fresh builder, so the after-table does not carry over the before-table's entries.
            arpBuilder = ZipsZcloud.ArpTable.newBuilder();
            JSONArray arpAfterArray = dynamicForensicJsonObject.getJSONArray("ArpTableAfter");
            for (int i = 0; i < arpAfterArray.length(); i++) {
                JSONObject arpElement = arpAfterArray.getJSONObject(i);
                ZipsZcloud.ArpTable.Entry.Builder arpEntryBuilder = ZipsZcloud.ArpTable.Entry.newBuilder();
                arpEntryBuilder.setIp(arpElement.getString("ip"));
                arpEntryBuilder.setMac(arpElement.getString("mac"));
                arpBuilder.addTable(arpEntryBuilder);
            }
            networkThreatBuilder.setArpTableAfter(arpBuilder);

            threatEventBuilder.setType(ZipsZcloud.threat_type.ARP_MITM.ordinal())
                    .setNetworkThreat(networkThreatBuilder);
        } else if (legacyEventId == 36) {
            threatEventBuilder.setType(ZipsZcloud.threat_type.NETWORK_HANDOFF.ordinal())
                    .setNetworkThreat(ZipsZcloud.zEventThreatDetected.zNetworkAttack.newBuilder()
                            .setAttackerIp(dynamicForensicJsonObject.optString("AttackerIp", ""))
                            .setAttackerMac(dynamicForensicJsonObject.optString("AttackerMac", "")));
        } else if (legacyEventId == 38) {
            threatEventBuilder.setType(ZipsZcloud.threat_type.ROGUE_ACCESS_POINT.ordinal())
                    .setRogueAccessPoint(ZipsZcloud.AccessPointEntry.newBuilder()
                            .setBSSID(dynamicForensicJsonObject.optString("BSSID", ""))
                            .setSSID(dynamicForensicJsonObject.optString("SSID", ""))
                            .setFrequency(dynamicForensicJsonObject.optDouble("Frequency", 0.0)));
        } else if (legacyEventId == 44) {
            threatEventBuilder
                    .setType(ZipsZcloud.threat_type.USB_DEBUGGING_ON.ordinal());
        } else if (legacyEventId == 47) {
            threatEventBuilder
                    .setType(ZipsZcloud.threat_type.DEVELOPER_OPTIONS_ON.ordinal());
        } else if (legacyEventId == 49) {
            threatEventBuilder
                    .setType(ZipsZcloud.threat_type.ENCRYPTION_NOT_ENABLED.ordinal());
        } else if (legacyEventId == 50) {
            threatEventBuilder
                    .setType(ZipsZcloud.threat_type.PASSCODE_NOT_ENABLED.ordinal());
        } else if (legacyEventId == 61) {
            threatEventBuilder
                    .setType(ZipsZcloud.threat_type.SELINUX_DISABLED.ordinal());
        } else if (legacyEventId == 65) {
            threatEventBuilder.setType(ZipsZcloud.threat_type.ROGUE_ACCESS_POINT_NEARBY.ordinal())
                    .setRogueAccessPoint(ZipsZcloud.AccessPointEntry.newBuilder()
                            .setBSSID(dynamicForensicJsonObject.optString("BSSID", ""))
                            .setSSID(dynamicForensicJsonObject.optString("SSID", ""))
                            .setFrequency(dynamicForensicJsonObject.optDouble("Frequency", 0.0)));
        } else if (legacyEventId == 66) {
            // a repeated report for the same network is marked as subsequent
            String currentBssid = WifiHelper.getCurrentBSSID(context);
            // Example: the first report on network A gives false and stores A, a second report on
            // A gives true, and a later one on B gives false again. lastBssid starts empty, so a
            // first report is marked subsequent only if the current BSSID is also empty.
            boolean sameNetwork = lastBssid.equals(currentBssid);
            lastBssid = currentBssid;
            threatEventBuilder.setType(ZipsZcloud.threat_type.UNSECURED_WIFI_NETWORK.ordinal())
                    .setSubsequentThreat(sameNetwork);
        } else if (legacyEventId == 67) {
            threatEventBuilder
                    .setType(ZipsZcloud.threat_type.CAPTIVE_PORTAL.ordinal())
                    .setCaptivePortalAfter(dynamicForensicJsonObject.optString("CaptivePortalAfter", ""))
                    .setCaptivePortalBefore(dynamicForensicJsonObject.optString("CaptivePortalBefore", ""));
        } else if (legacyEventId == 68) {
            threatEventBuilder
                    .setType(ZipsZcloud.threat_type.TRACEROUTE_MITM.ordinal())
                    .setBaselineTraceroute(dynamicForensicJsonObject.optString("BaselineTraceroute", ""))
                    .setMitmTraceroute(dynamicForensicJsonObject.optString("MitmTraceroute", ""));
        } else if (legacyEventId == 70) {
            threatEventBuilder
                    .setType(ZipsZcloud.threat_type.ANDROID_COMPATIBILITY_TESTING.ordinal())
                    .setAndroidCompatibilityCheckResponse(dynamicForensicJsonObject.optString("AndroidCompatibilityCheckResponse", ""));
        } else if (legacyEventId == 71) {
            threatEventBuilder
                    .setType(ZipsZcloud.threat_type.ANDROID_BASIC_INTEGRITY.ordinal())
                    .setAndroidCompatibilityCheckResponse(dynamicForensicJsonObject.optString("AndroidCompatibilityCheckResponse", ""));
        } else if (legacyEventId == 75) {
            threatEventBuilder
                    .setType(ZipsZcloud.threat_type.APP_TAMPERING.ordinal())
                    .setAppTamperingReasons(dynamicForensicJsonObject.optString("Reasons", ""));
        } else if (legacyEventId == 76) {
            threatEventBuilder.setType(ZipsZcloud.threat_type.SIDELOADED_APP.ordinal())
                    .setInstallerSource(dynamicForensicJsonObject.optString("InstallerSource", ""))
                    .setSideloadedAppDeveloper(dynamicForensicJsonObject.optString("SideloadedAppDeveloper", ""))
                    .setSideloadedAppFilehash(dynamicForensicJsonObject.optString("SideloadedAppFilehash", ""))
                    .setSideloadedAppName(dynamicForensicJsonObject.optString("SideloadedAppName", ""))
                    .setSideloadedAppPackage(dynamicForensicJsonObject.optString("SideloadedAppPackage", ""));
        } else if (legacyEventId == 79) {
            threatEventBuilder
                    .setType(ZipsZcloud.threat_type.DANGERZONE_CONNECTED.ordinal());
        } else if (legacyEventId == 80) {
            String dzNearbyJSON = dynamicForensicJsonObject.optString("DangerzoneNearbyWifi", "");
            threatEventBuilder
                    .setType(ZipsZcloud.threat_type.DANGERZONE_NEARBY.ordinal())
                    .setDangerzoneNearbyWifi(dzNearbyJSON);
        } else if (legacyEventId == 84) {
            threatEventBuilder
                    .setType(ZipsZcloud.threat_type.GOOGLE_PLAY_PROTECT_DISABLED.ordinal());
        } else if (legacyEventId == 85) {
            threatEventBuilder
                    .setType(ZipsZcloud.threat_type.ANDROID_DEBUG_BRIDGE_APPS_NOT_VERIFIED.ordinal());
        } else if (legacyEventId == 86) {
            threatEventBuilder
                    .setType(ZipsZcloud.threat_type.OVER_THE_AIR_UPDATES_DISABLED.ordinal());
        } else if (legacyEventId == 87) {
            threatEventBuilder
                    .setType(ZipsZcloud.threat_type.ALWAYS_ON_VPN_APP_SET.ordinal());
        } else if (legacyEventId == 95) {
            threatEventBuilder
                    .setType(ZipsZcloud.threat_type.DEVICE_ADMIN_ENABLED_APP.ordinal())
                    .setAppPackageName(dynamicForensicJsonObject.optString("AppPackageName", ""))
                    .setAppFilehash(dynamicForensicJsonObject.optString("AppFilehash", ""));
        } else if (legacyEventId == 96) {
            threatEventBuilder
                    .setType(ZipsZcloud.threat_type.ACCESSIBILITY_ENABLED_APP.ordinal())
                    .setAppPackageName(dynamicForensicJsonObject.optString("AppPackageName", ""))
                    .setAppFilehash(dynamicForensicJsonObject.optString("AppFilehash", ""));
        } else if (legacyEventId == ZipsZcloud.threat_type.DEBUG_ENABLED_APK.ordinal()) {
            threatEventBuilder
                    .setType(ZipsZcloud.threat_type.DEBUG_ENABLED_APK.ordinal())
                    .setSystemTamperingReasons(dynamicForensicJsonObject.optString("Reason", ""));
        } else if (legacyEventId == ZipsZcloud.threat_type.DEVICE_EMULATOR.ordinal()) {
            threatEventBuilder
                    .setType(ZipsZcloud.threat_type.DEVICE_EMULATOR.ordinal())
                    .setSystemTamperingReasons(dynamicForensicJsonObject.optString("Reason", ""));
        } else {
            logDynamicInfo("Reporting dynamic threat as dynamic threat - unrecognized threat type : " + legacyEventId);
            // A negative id becomes the DYNAMIC_THREAT ordinal and any other id is sent as the raw
            // number, e.g. -1 becomes DYNAMIC_THREAT and 200 stays 200.
            threatEventBuilder.setType(legacyEventId < 0 ? ZipsZcloud.threat_type.DYNAMIC_THREAT.ordinal() : legacyEventId);
            // Child uuids are optional; JSON null entries are skipped and every other entry is
            // added as a string.
            if (dynamicForensicJsonObject.has("children")) {
                JSONArray childuuids = dynamicForensicJsonObject.getJSONArray("children");
                for (int i = 0; i < childuuids.length(); i++) {
                    if (!childuuids.isNull(i)) {
                        String value = childuuids.optString(i, null);
                        if (value != null) {
                            threatEventBuilder.addChildThreatUuids(value);
                        }
                    }
                }
            }
        }

        // Wraps the threat in a zIPSEvent and sends it under EVENT_THREAT_DETECTED, once per call.
        ZipsZcloud.zIPSEvent.Builder ipsEventBuilder = ZipsZcloud.zIPSEvent.newBuilder();
        ZipsZcloud.zEventThreatDetected eventThreat = threatEventBuilder.build();
        ipsEventBuilder.setThreatDetected(eventThreat);
        ZipsZcloud.zIPSEvent event = ipsEventBuilder.build();
        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, event);
    }

    /**
     * Clears the ZDD's stored urls before refreshing, so a changed run level or config replaces
     * the monitored list instead of adding to it. Does nothing when stopped.
     */
    final synchronized void onZddEvent(String event) {
        ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "ZDD event : " + event);
        if (zdd != null) {
            zdd.clearStoredUrls();
            refreshDynamicUrls();
        }
    }

    /**
     * Each handler below only queues a task on the single-thread executor, so the caller returns
     * at once and the work runs in arrival order. The handlers need a started instance, because
     * executor is null outside start..stop.
     */
    final void onRulesUpdatedEvent(String event, String json, ZDeviceEventsCallback callback) throws JSONException {
        executor.submit(new RulesUpdatedTask(this));
    }

    final void onDownloadStartEvent(String event, String json, ZDeviceEventsCallback callback) throws JSONException {
        executor.submit(new DownloadStartTask(json));
    }

    final void onDownloadCompleteEvent(String event, String json, ZDeviceEventsCallback callback) throws JSONException {
        executor.submit(new LogoutRunnable(json));
    }

    final void onRunLevelEvent(String event, String json, ZDeviceEventsCallback callback) throws JSONException {
        executor.submit(new RunLevelChangedTask(this, event));
    }

    final void onRuleRunStartEvent(String event, String json, ZDeviceEventsCallback callback) throws JSONException {
        executor.submit(new AlertRunnable(json));
    }

    final void onThreatMitigatedEvent(String event, String json, ZDeviceEventsCallback callback) throws JSONException {
        executor.submit(new ThreatMitigatedTask(this, json));
    }

    final void onRuleRunCompleteEvent(String event, String json, ZDeviceEventsCallback callback) throws JSONException {
        executor.submit(new CommandRunnable(json));
    }

    final void onThreatEvent(String event, String json, ZDeviceEventsCallback callback) throws JSONException {
        executor.submit(new ResetRunnable(this, json));
    }

    final void onLangUpdatedEvent(String event, String json, ZDeviceEventsCallback callback) throws JSONException {
        executor.submit(new LangUpdatedTask(json));
    }
}
