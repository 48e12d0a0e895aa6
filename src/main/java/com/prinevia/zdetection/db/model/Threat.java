/*
 * Wraps one detected threat: create turns a zEventReportAttack into a Threat whose forensic
 * details are collected into a single JsonObject by four initialize passes, then frozen as the
 * threatForensicJSON string. Most accessors read that string back through getCachedJSON, which
 * parses it once and keeps the result, so a missing key reads as an empty string. Severity, alert
 * text, button text and help URL are looked up by threatInternalId in the logger's threat
 * configuration instead. The setMitigated overloads and setAppMitigated build a key/value map,
 * send it through either the consolidated or the per-type event path depending on a feature flag,
 * flip the mitigated column through the content provider, and may ask the VPN service to drop its
 * sinkhole.
 */
package com.prinevia.zdetection.db.model;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.Spanned;
import android.text.TextUtils;

import com.prinevia.JsonArray;
import com.prinevia.JsonObject;
import com.prinevia.common.FeatureFlags;
import com.prinevia.common.NetworkUtils;
import com.prinevia.common.ThreatTextFormatter;
import com.prinevia.common.util.LogHelper;
import com.prinevia.common.util.PackageUtils;
import com.prinevia.common.util.TaskScheduler;
import com.prinevia.zdetection.api.v1.ThreatForensics;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.MalwareClassification;
import com.prinevia.zdetection.api.v1.enums.OutOfComplianceCharacteristic;
import com.prinevia.zdetection.api.v1.enums.ThreatCategory;
import com.prinevia.zdetection.api.v1.enums.ThreatResponse;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.internal.ZDetectionLogger;
import com.prinevia.zdetection.internal.util.DeviceUtils;
import com.prinevia.zdetection.service.ZVpnService;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal.zEventReportAttack;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zips.zcloud.ZipsZcloud.out_of_compliance_characteristics;
import com.prinevia.zips.zcloud.ZipsZcloud.response_type;
import com.prinevia.zips.zcloud.ZipsZcloud.threat_type;
import com.prinevia.zips.zcloud.ZipsZcloud.zEventAdbVerificationEnabled;
import com.prinevia.zips.zcloud.ZipsZcloud.zEventAndroidBasicIntegrityMitigated;
import com.prinevia.zips.zcloud.ZipsZcloud.zEventAndroidCompatibilityTestingMitigated;
import com.prinevia.zips.zcloud.ZipsZcloud.zEventBlueborneMitigated;
import com.prinevia.zips.zcloud.ZipsZcloud.zEventDeveloperOptionsMitigated;
import com.prinevia.zips.zcloud.ZipsZcloud.zEventGooglePlayEnabled;
import com.prinevia.zips.zcloud.ZipsZcloud.zEventMaliciousAppMitigated;
import com.prinevia.zips.zcloud.ZipsZcloud.zEventNetworkChanged;
import com.prinevia.zips.zcloud.ZipsZcloud.zEventNonUpgradeableOSMitigated;
import com.prinevia.zips.zcloud.ZipsZcloud.zEventOtaUpdatesEnabled;
import com.prinevia.zips.zcloud.ZipsZcloud.zEventOutOfComplianceAppMitigated;
import com.prinevia.zips.zcloud.ZipsZcloud.zEventSELinuxDisabledMitigated;
import com.prinevia.zips.zcloud.ZipsZcloud.zEventSideloadedAppMitigated;
import com.prinevia.zips.zcloud.ZipsZcloud.zEventThreatDetected;
import com.prinevia.zips.zcloud.ZipsZcloud.zEventThreatDetected.cogito_family_score;
import com.prinevia.zips.zcloud.ZipsZcloud.zEventThreatDetected.zHostAttack;
import com.prinevia.zips.zcloud.ZipsZcloud.zEventThreatDetected.zNetworkAttack;
import com.prinevia.zips.zcloud.ZipsZcloud.zEventThreatMitigated;
import com.prinevia.zips.zcloud.ZipsZcloud.zEventUnknownSourceMitigated;
import com.prinevia.zips.zcloud.ZipsZcloud.zEventUsbDebuggingMitigated;
import com.prinevia.zips.zcloud.ZipsZcloud.zEventVulnerableOSMitigated;
import com.prinevia.zips.zcloud.ZipsZcloud.zIPSEvent;
import com.prinevia.zips.zcloud.ZipsZcloud.zOutOfComplianceApp;
import com.prinevia.zips.zcloud.ZipsZcloud.zOutOfComplianceApp.policy_characteristics;
import com.prinevia.zips.zcloud.ZipsZcloud.zips_event_names;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * zIPS threat class
 */
public class Threat implements com.prinevia.zdetection.api.v1.Threat, ThreatForensics {

    /**
     * logging tag
     */
    private static final String TAG = "Threat";
    /**
     * the database ID associated with the threat.
     */
    public Long _id;
    /**
     * the internal id for the threat type
     */
    public int threatInternalId;
    /**
     * flag to determine if threat is mitigated or not
     */
    public boolean mitigated;
    /**
     * flag to determine if threat is simulated or not
     */
    public boolean simulated;
    /**
     * the threat uuid associated with a threat
     */
    public String threatUUID;
    /**
     * The time stamp of when the threat was detected
     */
    public long threatTime;
    /**
     * The forensic metadata associated with the threat
     */
    public String threatForensicJSON;
    /**
     * cached forensic metadata json
     */
    private transient JsonObject cachedJSON = null;
    /**
     * An array containing the response actions performed by the threat detector when the threat was detected
     */
    private transient final List<ThreatResponse> response = new ArrayList<>();
    /**
     * A collection of all possible Malware Classifications.
     */
    private transient final List<MalwareClassification> malwareClassifications = new ArrayList<>();

    /**
     * threat mitigation reason
     */
    public enum AppMitigationReason {
        /**
         * app's policy is not out of compliance.
         */
        NOT_OUT_OF_COMPLIANCE,
        /**
         * app/package was uninstalled
         */
        UNINSTALLED,
        /**
         * app/package was deleted
         */
        DELETED,

        /**
         * app is not malicious
         */
        NOT_MALICIOUS,

        /**
         * app mitigation reason is not known
         */
        UNKNOWN
    }

    /**
     * Create threat from zipsevent
     *
     * @param context the {@link Context}
     * @param event   the raw event data
     * @return {@link Threat} threat instance
     */

    public static Threat create(Context context, zEventReportAttack event) {
        // The order matters: initializeBaseFields sets threatInternalId first, and the later
        // passes log through info(), which reads getThreatType(). onCreated must run last because
        // it turns the JSON into a string, and any key put after that would be lost.
        Threat threat = new Threat();
        // All four initialize passes write into this one object, so a later pass can overwrite a
        // key set by an earlier one. For example, AppName is set from AppPackageName and then
        // replaced if a sideloaded package or a host-attack application is also present.
        JsonObject forensicsData = new JsonObject();
        threat.initializeBaseFields(context, forensicsData, event);
        threat.initializeAppFields(forensicsData, event);
        threat.initializeNetworkFields(forensicsData,event);
        threat.initializeDeviceFields(forensicsData, event);
        threat.onCreated(forensicsData);
        return threat;
    }

    /**
     * Perform mitigation on server side
     */
    private void doMitigation(Map<String, String> mitigationMeta) {
        /* Info */
        info("doMitigation(" + getThreatUUID() + ")");
        /* ZCloud Event Builder */
        zEventThreatMitigated.Builder zeventThreatMitigated = zEventThreatMitigated.newBuilder()
                .setThreatUuid(getThreatUUID())
                .setType(threat_type.valueOf(threatInternalId));
        /* Add Mitigation-Meta */
        for (Map.Entry<String, String> entry : mitigationMeta.entrySet()) {
            // Each map entry becomes one key/value parameter. The callers pass a HashMap, so
            // parameters are added in hash iteration order, not in the order the keys were put.
            zEventThreatMitigated.MitigationParameter parameter = zEventThreatMitigated.MitigationParameter.newBuilder()
                    .setKey(entry.getKey())
                    .setValue(entry.getValue())
                    .build();
            // Parameters accumulate on the builder; an empty map yields an event carrying only the
            // UUID and the type.
            zeventThreatMitigated.addParams(parameter);
        }
        /* Event */
        zIPSEvent zipsEvent = zIPSEvent.newBuilder()
                .setThreatMitigated(zeventThreatMitigated)
                .build();
        /* Send */
        Zcloud.notifyZipsEvent(zips_event_names.EVENT_THREAT_MITIGATED, zipsEvent);
    }

    /**
     * Perform mitigation on server side
     */
    @Deprecated
    private void doMitigationOld(Map<String, String> mitigationMeta) {
        // Each check below is a separate if rather than an else-if. The type checks all compare
        // one getThreatType() value, so at most one of them matches, while the NETWORK check tests
        // the category and is evaluated independently.
        info("doMitigationOld(" + getThreatType() + ": " + getThreatUUID() + ")");
        if (getThreatType() == ThreatType.OUT_OF_COMPLIANCE_APP) {
            // The map must hold mitigation_reason spelled exactly as a constant name, as
            // setAppMitigated writes it. This valueOf has no fallback, so a missing or unknown
            // value throws out of the method.
            AppMitigationReason mitigationReason = AppMitigationReason.valueOf(mitigationMeta.get("mitigation_reason"));
            info("\tPackage: " + getPackageName());
            info("\tReason: " + mitigationReason);
            // Only NOT_OUT_OF_COMPLIANCE keeps its meaning here. Every other reason, including
            // UNINSTALLED, DELETED, NOT_MALICIOUS and UNKNOWN, is reported to the server as
            // REMOVED.
            zEventOutOfComplianceAppMitigated oocAppEvent = zEventOutOfComplianceAppMitigated.newBuilder()
                    .setPackageName(getPackageName())
                    .setMitigationReason(mitigationReason == AppMitigationReason.NOT_OUT_OF_COMPLIANCE ? zEventOutOfComplianceAppMitigated.MitigationReason.NOT_OUT_OF_COMPLIANCE : zEventOutOfComplianceAppMitigated.MitigationReason.REMOVED)
                    .setVersion(getAppVersion())
                    .setFilehash(getAppHash())
                    .build();

            zIPSEvent event = zIPSEvent.newBuilder()
                    .setOutOfComplianceAppMitigated(oocAppEvent)
                    .build();

            // Sent on the out-of-compliance event name; the payload carries package, version and
            // hash read from the stored forensics.
            Zcloud.notifyZipsEvent(zips_event_names.EVENT_OUT_OF_COMPLIANCE_APP_MITIGATED, event);
        }
        if (getThreatType() == ThreatType.SIDELOADED_APP) {
            // Sideloaded apps report in two steps: a sideloaded-app event is always sent first,
            // then a malicious-app event may follow depending on the reason.
            info("\t" + getSideloadedAppDeveloper() + " " + getSideloadedAppName() + " " + getPackageName());
            //1-step
            zEventSideloadedAppMitigated oocAppEvent = zEventSideloadedAppMitigated.newBuilder()
                    .setSideloadedAppDeveloper(getSideloadedAppDeveloper())
                    .setSideloadedAppName(getSideloadedAppName())
                    .setSideloadedAppPackage(getPackageName())
                    .build();

            zIPSEvent event = zIPSEvent.newBuilder()
                    .setSideloadedAppMitigated(oocAppEvent)
                    .build();
            // This first event goes out before the reason is examined, so it is sent even when the
            // DELETED early return below fires.
            Zcloud.notifyZipsEvent(zips_event_names.EVENT_SIDELOADED_APP_MITIGATED, event);
            //2-step
            String mitigationReasonString = mitigationMeta.get("mitigation_reason");
            AppMitigationReason mitigationReason;
            // A missing key (null) or an unrecognized string both fall back to UNKNOWN instead of
            // throwing, unlike the out-of-compliance and APK branches.
            try {
                mitigationReason = AppMitigationReason.valueOf(mitigationReasonString);
            } catch (Exception e) {
                mitigationReason = AppMitigationReason.UNKNOWN;
            }
            // The mapping works like this: NOT_MALICIOUS stays NOT_MALICIOUS, DELETED stays
            // DELETED, and any other reason becomes REMOVED. For example, UNINSTALLED is sent as
            // REMOVED.
            zEventMaliciousAppMitigated.MitigationReason mitigationReasonEnum = (mitigationReason == AppMitigationReason.NOT_MALICIOUS) ? zEventMaliciousAppMitigated.MitigationReason.NOT_MALICIOUS : (mitigationReason == AppMitigationReason.DELETED) ? zEventMaliciousAppMitigated.MitigationReason.DELETED : zEventMaliciousAppMitigated.MitigationReason.REMOVED;
            // The return leaves the whole method, so for DELETED the malicious-app event is
            // skipped and none of the later checks run.
            if (mitigationReason == AppMitigationReason.DELETED) {
                info("\tNot mitigating DELETED on server. Bypassing.");
                return;
            }
            zEventMaliciousAppMitigated app2 = zEventMaliciousAppMitigated.newBuilder()
                    .setPackageName(getPackageName())
                    .setMitigationReason(mitigationReasonEnum).build();

            zIPSEvent event2 = zIPSEvent.newBuilder()
                    .setMaliciousAppMitigated(app2)
                    .build();
            // This is the second-step event for a sideloaded app that was not deleted.
            Zcloud.notifyZipsEvent(zips_event_names.EVENT_MALICIOUS_APP_MITIGATED, event2);
        }

        if (getThreatType() == ThreatType.APK_SUSPECTED) {
            // The reason is parsed without a fallback, as in the out-of-compliance branch; it must
            // be an exact constant name.
            AppMitigationReason mitigationReason = AppMitigationReason.valueOf(mitigationMeta.get("mitigation_reason"));
            info("\tPackageName:" + getPackageName());
            info("\tReason: " + mitigationReason);

            // Same mapping as the sideloaded branch: NOT_MALICIOUS and DELETED pass through, and
            // everything else is reported as REMOVED.
            zEventMaliciousAppMitigated.MitigationReason mitigationReasonEnum = (mitigationReason == AppMitigationReason.NOT_MALICIOUS) ? zEventMaliciousAppMitigated.MitigationReason.NOT_MALICIOUS : (mitigationReason == AppMitigationReason.DELETED) ? zEventMaliciousAppMitigated.MitigationReason.DELETED : zEventMaliciousAppMitigated.MitigationReason.REMOVED;
            // A deleted APK is never reported to the server from here, and returning also skips
            // every check further down.
            if (mitigationReason == AppMitigationReason.DELETED) {
                info("\tNot mitigating DELETED on server. Bypassing.");
                return;
            }
            // The local variable shadows the message type's simple name, so the builder has to be
            // reached through the ZipsZcloud qualifier.
            zEventMaliciousAppMitigated zEventMaliciousAppMitigated = ZipsZcloud.zEventMaliciousAppMitigated.newBuilder()
                    .setPackageName(getPackageName())
                    .setMitigationReason(mitigationReasonEnum).build();

            zIPSEvent event = zIPSEvent.newBuilder()
                    .setMaliciousAppMitigated(zEventMaliciousAppMitigated)
                    .build();
            Zcloud.notifyZipsEvent(zips_event_names.EVENT_MALICIOUS_APP_MITIGATED, event);
        }
        // A network threat reports a network change instead of a per-type event. The four keys
        // come from setMitigated(Context) or setNetworkMitigated; generated protobuf string
        // setters reject null, so each key must be present in the map.
        if (getThreatCategory() == ThreatCategory.NETWORK) {
            zEventNetworkChanged zEventNetworkChanged = ZipsZcloud.zEventNetworkChanged.newBuilder().
                    setBssid(mitigationMeta.get("bssid")).
                    setSsid(mitigationMeta.get("ssid")).
                    setLastBssid(mitigationMeta.get("last_bssid")).
                    setLastSsid(mitigationMeta.get("last_ssid")).
                    build();
            zIPSEvent event = zIPSEvent.newBuilder()
                    .setNetworkChanged(zEventNetworkChanged)
                    .build();
            Zcloud.notifyZipsEvent(zips_event_names.EVENT_NETWORK_CHANGED, event);
        }
        if (getThreatType() == ThreatType.UNKNOWN_SOURCES_ON) {
            // Device-setting threats carry an empty payload, and the event name passed to
            // notifyZipsEvent identifies what was mitigated.
            zEventUnknownSourceMitigated zEventUnknownSourceMitigated = ZipsZcloud.zEventUnknownSourceMitigated.newBuilder().build();
            zIPSEvent event = zIPSEvent.newBuilder()
                    .setUnknownSourcesMitigated(zEventUnknownSourceMitigated)
                    .build();
            Zcloud.notifyZipsEvent(zips_event_names.EVENT_UNKNOWN_SOURCES_MITIGATED, event);
        }
        if (getThreatType() == ThreatType.ANDROID_COMPATIBILITY_TESTING) {
            zEventAndroidCompatibilityTestingMitigated zEventAndroidCompatibilityTestingMitigated = ZipsZcloud.zEventAndroidCompatibilityTestingMitigated.newBuilder().build();
            zIPSEvent event = zIPSEvent.newBuilder()
                    .setAndroidCtsMitigated(zEventAndroidCompatibilityTestingMitigated)
                    .build();
            // The compatibility-testing event has no fields; only its name distinguishes it.
            Zcloud.notifyZipsEvent(zips_event_names.EVENT_ANDROID_COMPATIBILITY_TESTING_MITIGATED, event);
        }
        if (getThreatType() == ThreatType.ANDROID_BASIC_INTEGRITY) {
            zEventAndroidBasicIntegrityMitigated zEventAndroidBasicIntegrityMitigated = ZipsZcloud.zEventAndroidBasicIntegrityMitigated.newBuilder().build();
            zIPSEvent event = zIPSEvent.newBuilder()
                    .setAndroidIntegrityMitigated(zEventAndroidBasicIntegrityMitigated)
                    .build();
            // Basic-integrity mitigation is likewise sent as an empty payload.
            Zcloud.notifyZipsEvent(zips_event_names.EVENT_ANDROID_BASIC_INTEGRITY_MITIGATED, event);
        }
        if (getThreatType() == ThreatType.USB_DEBUGGING_ON) {
            zEventUsbDebuggingMitigated zEventUsbDebuggingMitigated = ZipsZcloud.zEventUsbDebuggingMitigated.newBuilder().build();
            zIPSEvent event = zIPSEvent.newBuilder()
                    .setUsbDebuggingMitigated(zEventUsbDebuggingMitigated)
                    .build();
            // USB debugging mitigation is sent as an empty payload under its own event name.
            Zcloud.notifyZipsEvent(zips_event_names.EVENT_USB_DEBUGGING_MITIGATED, event);
        }
        if (getThreatType() == ThreatType.PASSCODE_NOT_ENABLED) {
            // The payload type is the same one the developer-options branch uses; the event name
            // is what distinguishes the passcode case.
            zEventDeveloperOptionsMitigated zEventDeveloperOptionsMitigated = ZipsZcloud.zEventDeveloperOptionsMitigated.newBuilder().build();
            zIPSEvent event = zIPSEvent.newBuilder()
                    .setDeveloperOptionsMitigated(zEventDeveloperOptionsMitigated)
                    .build();
            Zcloud.notifyZipsEvent(zips_event_names.EVENT_PASSCODE_MITIGATED, event);
        }
        if (getThreatType() == ThreatType.DEVELOPER_OPTIONS_ON) {
            zEventDeveloperOptionsMitigated zEventDeveloperOptionsMitigated = ZipsZcloud.zEventDeveloperOptionsMitigated.newBuilder().build();
            zIPSEvent event = zIPSEvent.newBuilder()
                    .setDeveloperOptionsMitigated(zEventDeveloperOptionsMitigated)
                    .build();
            // The developer-options case uses the same empty payload type, under the
            // developer-options event name.
            Zcloud.notifyZipsEvent(zips_event_names.EVENT_DEVELOPER_OPTIONS_MITIGATED, event);
        }
        if (getThreatType() == ThreatType.SELINUX_DISABLED) {
            // SELinux mitigation carries an empty payload.
            zEventSELinuxDisabledMitigated zEventSELinuxDisabledMitigated = ZipsZcloud.zEventSELinuxDisabledMitigated.newBuilder().build();
            zIPSEvent event = zIPSEvent.newBuilder()
                    .setSelinuxDisabledMitigated(zEventSELinuxDisabledMitigated)
                    .build();
            Zcloud.notifyZipsEvent(zips_event_names.EVENT_SELINUX_DISABLED_MITIGATED, event);
        }
        if (getThreatType() == ThreatType.ENCRYPTION_NOT_ENABLED) {
            // The developer-options payload type is reused here as well;
            // EVENT_ENCRYPTION_MITIGATED is what marks the case.
            zEventDeveloperOptionsMitigated zEventEncryptionMitigated = ZipsZcloud.zEventDeveloperOptionsMitigated.newBuilder().build();
            zIPSEvent event = zIPSEvent.newBuilder()
                    .setDeveloperOptionsMitigated(zEventEncryptionMitigated)
                    .build();
            Zcloud.notifyZipsEvent(zips_event_names.EVENT_ENCRYPTION_MITIGATED, event);
        }
        if (getThreatType() == ThreatType.GOOGLE_PLAY_PROTECT_DISABLED) {
            // The empty payload is built inline; the event name reports the protection as enabled
            // again.
            zIPSEvent event = zIPSEvent.newBuilder()
                    .setGooglePlayEnabled(zEventGooglePlayEnabled.newBuilder().build())
                    .build();
            Zcloud.notifyZipsEvent(zips_event_names.EVENT_GOOGLE_PLAY_PROTECT_ENABLED, event);
        }
        if (getThreatType() == ThreatType.ANDROID_DEBUG_BRIDGE_APPS_NOT_VERIFIED) {
            // ADB verification is reported as enabled again, with an empty payload.
            zIPSEvent event = zIPSEvent.newBuilder()
                    .setAdbVerificationEnabled(zEventAdbVerificationEnabled.newBuilder().build())
                    .build();
            Zcloud.notifyZipsEvent(zips_event_names.EVENT_ADB_VERIFICATION_ENABLED, event);
        }
        if (getThreatType() == ThreatType.OVER_THE_AIR_UPDATES_DISABLED) {
            // OTA updates are reported as enabled again, with an empty payload.
            zIPSEvent event = zIPSEvent.newBuilder()
                    .setOtaUpdatedEnabled(zEventOtaUpdatesEnabled.newBuilder().build())
                    .build();
            Zcloud.notifyZipsEvent(zips_event_names.EVENT_OTA_UPDATES_ENABLED, event);
        }
        if (getThreatType() == ThreatType.VULNERABLE_NON_UPGRADEABLE_ANDROID_VERSION) {
            // The non-upgradeable OS event carries no fields.
            zEventNonUpgradeableOSMitigated zEventNonUpgradeableOSMitigated = ZipsZcloud.zEventNonUpgradeableOSMitigated.newBuilder().build();
            zIPSEvent event = zIPSEvent.newBuilder()
                    .setNonUpgradeableOsMitigated(zEventNonUpgradeableOSMitigated)
                    .build();
            Zcloud.notifyZipsEvent(zips_event_names.EVENT_NON_UPGRADEABLE_OS_VERSION_MITIGATED, event);
        }
        if (getThreatType() == ThreatType.BLUEBORNE_VULNERABLE) {
            // Bluetooth vulnerability mitigation is sent as an empty payload.
            zEventBlueborneMitigated zEventBlueBorneMitigated = ZipsZcloud.zEventBlueborneMitigated.newBuilder().build();
            zIPSEvent event = zIPSEvent.newBuilder()
                    .setBlueborneMitigated(zEventBlueBorneMitigated)
                    .build();
            Zcloud.notifyZipsEvent(zips_event_names.EVENT_BLUEBORNE_MITIGATED, event);
        }
        if (getThreatType() == ThreatType.ANDROID_NOT_UPDATED) {
            // An outdated Android version is reported under the vulnerable-OS event name.
            zEventVulnerableOSMitigated zEventVulnerableOSMitigated = ZipsZcloud.zEventVulnerableOSMitigated.newBuilder().build();
            zIPSEvent event = zIPSEvent.newBuilder()
                    .setVulnerableOsMitigated(zEventVulnerableOSMitigated)
                    .build();
            Zcloud.notifyZipsEvent(zips_event_names.EVENT_VULNERABLE_OS_MITIGATED, event);
        }
        if (getThreatType() == ThreatType.DEVICE_ADMIN_ENABLED_APP) {
            // For these three app types no event is built; the method only logs that the type has
            // no mitigation mapping.
            info("\tMissing mitigation: " + getThreatType());
        }
        if (getThreatType() == ThreatType.ACCESSIBILITY_ENABLED_APP) {
            info("\tMissing mitigation: " + getThreatType());
        }
        if (getThreatType() == ThreatType.ALWAYS_ON_VPN_APP_SET) {
            info("\tMissing mitigation: " + getThreatType());
        }
    }

    /**
     * api version accessor.
     *
     * @return the version number
     */
    private int getApiVersion() {
        // Written into the forensics as ApiVersion when the threat is created, so stored threats
        // record the layout they were built with.
        return 2;
    }

    /**
     * get json for forensic property
     *
     * @return the threat forensic JSON
     */

    private JsonObject getCachedJSON() {

        // The parse happens lazily on first use and the parsed object is kept for all later
        // accessor calls. Note that create leaves cachedJSON null, so the first read parses the
        // string onCreated produced.
        if (cachedJSON == null) {
            try {
                cachedJSON = new JsonObject(threatForensicJSON);
            } catch (Exception ex) {
                // When parsing fails, nothing is cached. Every later call parses and logs again,
                // each accessor sees an empty object, and anything put into the returned object is
                // discarded.
                LogHelper.error("Error parsing json string " + threatForensicJSON, ex);
                return new JsonObject(); //returning empty object to avoid null pointer exception
            }
        }

        return cachedJSON;
    }

    /**
     * Return a string from a JSON string key. default value is "".
     *
     * @param name the key name to get
     * @return the value (if any) from a key
     */
    private String getStringFromJSON(String name) {
        // optString with "" as the default means an absent key yields an empty string, never null.
        // This is why callers test results with TextUtils.isEmpty.
        return getCachedJSON().optString(name, "");
    }

    /**
     * logging for file.
     *
     * @param message message for logging
     */
    private void info(String message) {
        // The prefix is derived from threatInternalId at call time, so messages logged during
        // creation depend on initializeBaseFields having already run.
        LogHelper.info(TAG + "[" + getThreatType() + "]: " + message);
    }

    /**
     * Use to initialize the application specific fields.
     *
     * @param forensicsData object
     * @param zeventReportAttack information
     */
    private void initializeAppFields(JsonObject forensicsData, zEventReportAttack zeventReportAttack) {
        // Every app-related field is read from the external-threat part of the report.
        zEventThreatDetected threatDetected = zeventReportAttack.getExternalThreat();

        //Out-of-compliance app
        if (threatDetected.hasOutOfComplianceApp()) {
            // The package, version and hash stored here are what getAppHash, getAppVersion and
            // getPackageName return for an out-of-compliance app.
            zOutOfComplianceApp outOfComplianceApp = threatDetected.getOutOfComplianceApp();
            forensicsData.put("PackageName", outOfComplianceApp.getPackage());
            forensicsData.put("AppVersion", outOfComplianceApp.getVersion());
            forensicsData.put("AppHash", outOfComplianceApp.getFilehash());
            // Each policy name is appended to ooc_policy_names. Its characteristics are stored
            // under the policy name itself as a top-level key, and only when there is at least
            // one. For example, policy P with two characteristics yields ooc_policy_names ["P"]
            // plus a key "P" holding the two enum names.
            JsonArray policyNames = new JsonArray();
            for (policy_characteristics policyDetail : outOfComplianceApp.getPolicyDetailsList()) {
                policyNames.put(policyDetail.getPolicyName());
                JsonArray characteristics = new JsonArray();
                for (out_of_compliance_characteristics characteristic : policyDetail.getCharacteristicsList()) {
                    // The proto enum number is mapped to the SDK enum and stored by name;
                    // getOocPolicyCharacteristics turns it back with valueOf.
                    characteristics.put(OutOfComplianceCharacteristic.fromValue(characteristic.getNumber()).name());
                }
                if (characteristics.length() > 0) {
                    forensicsData.put(policyDetail.getPolicyName(), characteristics);
                }
            }
            // The list key is written only when at least one policy was present; if it is absent,
            // getOocPolicyNames catches the lookup failure and returns an empty list.
            if (policyNames.length() > 0) {
                forensicsData.put("ooc_policy_names", policyNames);
            }

        }

        //AppPackageName
        if (threatDetected.hasAppPackageName()) {
            forensicsData.put("AppPackageName", threatDetected.getAppPackageName());
            // The display name is resolved from the package manager at creation time, not when the
            // threat is later read.
            forensicsData.put("AppName", PackageUtils.getAppName(threatDetected.getAppPackageName()));
        }

        //Sideloaded App
        if (threatDetected.hasSideloadedAppDeveloper()) {
            forensicsData.put("SideloadedAppDeveloper", threatDetected.getSideloadedAppDeveloper());
        }
        if (threatDetected.hasSideloadedAppName()) {
            forensicsData.put("SideloadedAppName", threatDetected.getSideloadedAppName());
        }
        if (threatDetected.hasSideloadedAppPackage()) {
            forensicsData.put("SideloadedAppPackage", threatDetected.getSideloadedAppPackage());
            // A sideloaded package overwrites any AppName set just above from AppPackageName.
            forensicsData.put("AppName", PackageUtils.getAppName(threatDetected.getSideloadedAppPackage()));
        }

        //HostAttack
        if (threatDetected.hasHostAttack()) {
            zHostAttack hostAttack = threatDetected.getHostAttack();
            if (hostAttack.hasApplication()) {
                String appPackageName = hostAttack.getApplication();
                // A host-attack application overwrites AppPackageName and AppName set by the
                // earlier blocks.
                forensicsData.put("AppPackageName", appPackageName);
                // For an installed package the app label is stored; otherwise the package name
                // itself stands in as the name.
                if (PackageUtils.isPackageInstalled(appPackageName)) {
                    forensicsData.put("AppName", PackageUtils.getAppName(appPackageName));
                } else {
                    forensicsData.put("AppName", appPackageName);
                }
                //Verify that the path on forensics exists, and if not found on expected
                //location, then look-up from package manager.
                String packagePath = hostAttack.hasFilename() ? hostAttack.getFilename() : "/unknown";
                // When the report has no filename, the literal "/unknown" is used, which will not
                // exist on disk.
                File testFile = new File(packagePath);
                // The reported path is replaced only when it is missing on disk and the package is
                // installed. For a missing path and an uninstalled package, the reported path (or
                // "/unknown") is kept.
                if (!testFile.exists() && PackageUtils.isPackageInstalled(appPackageName)) {
                    String installedPath = PackageUtils.getPackagePath(appPackageName);
                    info("Path does not exist: " + packagePath);
                    info("Package " + appPackageName + " is installed at " + installedPath);
                    packagePath = installedPath;
                }
                // getMalwarePath reads this back, and setMitigated(Context) checks whether it
                // still exists to choose DELETED.
                forensicsData.put("MalwarePath", packagePath);
            }
            if (hostAttack.hasMalwareThreatName()) {
                forensicsData.put("MalwareName", hostAttack.getMalwareThreatName());
            }
            if (hostAttack.hasFileHash()) {
                // For APK_SUSPECTED threats, getAppHash reads this key instead of AppHash.
                forensicsData.put("MalwareHash", hostAttack.getFileHash());
            }
            if (hostAttack.hasProcess()) {
                forensicsData.put("ProcessName", hostAttack.getProcess());
            }
            if (hostAttack.hasApplication()) {
                // PackageName is set in addition to AppPackageName, because getPackageName reads
                // PackageName for most types.
                forensicsData.put("PackageName", hostAttack.getApplication());
            }
            if (hostAttack.hasMalwareDetectionSource()) {
                forensicsData.put("MalwareSource", hostAttack.getMalwareDetectionSource());
            }
            if (hostAttack.hasSuspectedUrl()) {
                forensicsData.put("MaliciousUrl", hostAttack.getSuspectedUrl());
            }
            if (hostAttack.hasDetectedLocally()) {
                // The flag is stored as the string "true" or "false", and getDetectedLocally
                // compares it as text.
                forensicsData.put("DetectedLocally", hostAttack.getDetectedLocally() ? "true" : "false");
            }
        }

        // Each family score becomes an object holding family and score. The family goes in as the
        // proto returns it, and getMalwareClassifications accepts either a numeric or a named
        // family.
        JsonArray classifications = new JsonArray();
        for (cogito_family_score familyScore : threatDetected.getCogitoFamilyScoresList()) {
            JsonObject classification = new JsonObject();
            classification.put("family", familyScore.getFamily());
            classification.putNumber("score", familyScore.getScore());
            classifications.put(classification);
        }
        // The key is omitted when there are no scores, which triggers the fallback to MalwareName
        // in getMalwareClassifications.
        if (classifications.length() > 0) {
            forensicsData.put("MalwareClassifications", classifications);
        }
    }

    /**
     * Initialize class with all possible forensic data.
     *
     * @param forensicsData object
     */
    private void initializeBaseFields(Context context, JsonObject forensicsData, zEventReportAttack zeventReportAttack) {

        // Both the threat fields and the forensics JSON are filled from the same detected-threat
        // message.
        zEventThreatDetected threatDetected = zeventReportAttack.getExternalThreat();

        //Base Threat Fields
        threatTime = System.currentTimeMillis();
        // The UUID identifies the database row later; setMitigated builds its content URI from it.
        threatUUID = threatDetected.getThreatUuid();
        // This must be set before anything calls getThreatType, getThreatCategory or info(),
        // because they all derive from it.
        threatInternalId = threatDetected.getType();
        // When the report does not say, simulated defaults to false.
        simulated = zeventReportAttack.hasSimulated() ? zeventReportAttack.getSimulated() : false;

        //Api Version
        forensicsData.putNumber("ApiVersion", getApiVersion());

        //ThreatUUID
        forensicsData.put("threatUUID", threatDetected.getThreatUuid());

        //ThreatType
        forensicsData.put("threatInternalId", threatDetected.getType());

        //Dynamic (rule engine) threat fields
        if (threatDetected.hasDynamicInternalName()) {
            // Fields for rule-engine threats are copied only when present, so their getters return
            // "" otherwise.
            forensicsData.put("DynamicInternalName", threatDetected.getDynamicInternalName());
        }
        if (threatDetected.hasDynamicTrigger()) {
            forensicsData.put("DynamicTrigger", threatDetected.getDynamicTrigger());
        }
        if (threatDetected.hasDynamicForensicJson()) {
            forensicsData.put("DynamicForensicJson", threatDetected.getDynamicForensicJson());
        }

        /*
        * Many threats collect the OS Version for the currently
        * running OS.
        * */
        forensicsData.put("OsVersion", threatDetected.getForensicsOsVersion());


        //Threat response list, only stored when not empty
        List<response_type> responseList = threatDetected.getResponsesList();
        // Each response is converted to the SDK enum and stored by name, and getResponseList
        // rebuilds the enums with valueOf. Nothing is stored for an empty list.
        JsonArray threatResponseList = new JsonArray();
        for (response_type x : responseList) {
            ThreatResponse threatResponse = ThreatResponse.fromProto(x.getNumber());
            threatResponseList.put(threatResponse.name());
        }
        if (threatResponseList.length() > 0)
            forensicsData.put("threatResponseList", threatResponseList);


        //Add various fields
        if (!TextUtils.isEmpty(NetworkUtils.getSsid(context)))
            forensicsData.put("Ssid", NetworkUtils.getSsid(context));

        // As with Ssid above, each value is fetched twice, once for the emptiness test and once to
        // store it. Empty values leave the key out, so getBSSID and getSSID then return "".
        if (!TextUtils.isEmpty(NetworkUtils.getBssid(context)))
            forensicsData.put("Bssid", NetworkUtils.getBssid(context));

        if (!TextUtils.isEmpty(NetworkUtils.getIpAddress(context)))
            forensicsData.put("DeviceIp", NetworkUtils.getIpAddress(context));

        // The device MAC is stored only when DeviceUtils returns a non-empty value.
        if (!TextUtils.isEmpty(DeviceUtils.getMacAddress(context)))
            forensicsData.put("DeviceMac", DeviceUtils.getMacAddress(context));
    }

    /**
     * Adds file-system and profile details, each only when its sub-message is present.
     */
    private void initializeDeviceFields(JsonObject forensicsData, zEventReportAttack zeventReportAttack) {
        zEventThreatDetected threatDetected = zeventReportAttack.getExternalThreat();

        //FileSystemChange
        if (threatDetected.hasFileSystemChange()) {
            // getFilePath reads this key.
            forensicsData.put("FilePath", threatDetected.getFileSystemChange().getFullPath());
        }
        if (threatDetected.hasSuspiciousProfile()) {
            // The suspicious profile's name is the only part of that message kept.
            forensicsData.put("ProfileName", threatDetected.getSuspiciousProfile().getProfileName());
        }
    }

    /**
     * Adds network, proxy, URL and domain details, each only when the report carries it.
     */
    private void initializeNetworkFields(JsonObject forensicsData, zEventReportAttack zeventReportAttack) {
        zEventThreatDetected threatDetected = zeventReportAttack.getExternalThreat();

        //DangerZoneNearbyWifi
        if (threatDetected.hasDangerzoneNearbyWifi()) {
            // getDangerZoneNearbyNetwork returns this value as stored.
            forensicsData.put("DangerZoneNearbyNetworks", threatDetected.getDangerzoneNearbyWifi());

        }

        //NetworkThreat
        if (threatDetected.hasNetworkThreat()) {
            zNetworkAttack networkAttack = threatDetected.getNetworkThreat();
            // Absent IP or MAC becomes "" so that the hostname lookup below can be skipped.
            String attackerIp = networkAttack.hasAttackerIp() ? networkAttack.getAttackerIp() : "";
            String attackerMac = networkAttack.hasAttackerMac() ? networkAttack.getAttackerMac() : "";
            String hostname = "";
            // The hostname is looked up only when both the IP and the MAC are known; otherwise it
            // stays "" and its key is omitted.
            if (!attackerIp.equals("") && !attackerMac.equals("")) {
                hostname = NetworkUtils.getHostName(attackerIp, attackerMac);
            }
            if (networkAttack.hasInterface()) {
                forensicsData.put("Interface", networkAttack.getInterface());
            }
            if (networkAttack.hasAttackerIp()) {
                forensicsData.put("AttackerIp", networkAttack.getAttackerIp());
            }
            if (networkAttack.hasAttackerMac()) {
                forensicsData.put("AttackerMac", networkAttack.getAttackerMac());
            }
            if (!TextUtils.isEmpty(hostname))
                forensicsData.put("AttackerHost", hostname);
            if (networkAttack.hasGwIp()) {
                forensicsData.put("GatewayIp", networkAttack.getGwIp());
            }
            if (networkAttack.hasGwMac()) {
                forensicsData.put("GatewayMac", networkAttack.getGwMac());
            }
        }

        //ProxyConf
        if (threatDetected.hasProxyConf()) {
            // The before and after IPs are stored separately, so either one may be missing.
            if (threatDetected.getProxyConf().hasIpBefore()) {
                forensicsData.put("IpBefore", threatDetected.getProxyConf().getIpBefore());
            }
            if (threatDetected.getProxyConf().hasIpAfter()) {
                forensicsData.put("IpAfter", threatDetected.getProxyConf().getIpAfter());
            }
        }

        if (threatDetected.hasTamperedUrl()) {
            // The tampered URL is copied only when the report carries one.
            forensicsData.put("TamperedUrl", threatDetected.getTamperedUrl());
        }

        if (threatDetected.hasBlockedDomain()) {
            // getBlockedDomain reads this key for blocked HTTP connections.
            forensicsData.put("BlockedDomain", threatDetected.getBlockedDomain());
        }
    }

    /**
     * Called when the threat has been created.
     *
     * @param forensicsData forensic data
     */
    private void onCreated(JsonObject forensicsData) {
        info("onCreated(): ");
        // After this point the JSON object is no longer used. All reads go through the string and
        // getCachedJSON, so this must be the final step of create.
        threatForensicJSON = forensicsData.toString();
        info("\tthreatForensicJSON" + threatForensicJSON);
    }

    /**
     * This will indicate to the server, if mitigated was successful.
     *
     * @param context     the application context
     * @param mitigationData any extra data needed for mitigation to be sent to the server.
     */
    private void setMitigated(final Context context, Map<String, String> mitigationData) {
        // A null context skips the server event, the database update and the log entry, but the
        // VPN sinkhole check below still runs.
        if (context != null) {
            if (mitigationData == null) {
                // A null map is treated as empty, so both mitigation paths can iterate or look up
                // keys without a null check.
                mitigationData = new HashMap<>();
            }
            // The flag chooses between one generic mitigation event carrying all parameters and
            // the per-type events of doMitigationOld.
            if (FeatureFlags.isEnabled(FeatureFlags.Feature.CONSOLIDATED_MITIGATIONS)) {
                doMitigation(mitigationData);
            } else {
                doMitigationOld(mitigationData);
            }

            // The URI addresses the stored threat by UUID: the threats content URI followed by
            // "uuid" and this threat's UUID.
            Uri viewThreatZCloud = ZDetectionProvider.getContentUriThreats(context).
                    buildUpon().appendPath("uuid").appendPath(threatUUID).build();
            ContentValues valuesUuid = new ContentValues();
            valuesUuid.put("mitigated", true);
            context.getContentResolver().update(viewThreatZCloud, valuesUuid, null, null);
            // The in-memory flag is set after the row update, so later isMitigated checks on this
            // instance turn repeat calls into no-ops.
            mitigated = true;

            //Logging threat mitigation
            final Uri finalViewThreatZCloud = viewThreatZCloud;
            // The log entry is scheduled with zero delay instead of being written inline, so it
            // runs through the scheduler rather than in the caller's thread.
            TaskScheduler.getInstance().schedule(() -> ZDetectionLogger.logMitigation(finalViewThreatZCloud, Threat.this), 0L);
            info("setMitigated(): true");
        }

        // If VPN is running, we need to disable sinkhole if we're mitigating the threat that's causing it
        if (ZVpnService.isRunning()) {
            // The sinkhole records which threat turned it on, and only mitigating that same threat
            // turns it off.
            info("VPN running, checking if we need to disable sinkhole. threatuuid="+getThreatUUID() + " sinkholeuuid=" + ZVpnService.sinkholeOriginalThreatUUID);

            // The comparison uses equals on this threat's UUID, so a threat whose UUID differs
            // leaves the sinkhole running.
            if (getThreatUUID().equals(ZVpnService.sinkholeOriginalThreatUUID)) {
                info("Disabling sinkhole as original threat is mitigated");
                ZVpnService.runOnVpnService(context, new ZVpnService.VpnRunnable() {
                    @Override
                    public void run(ZVpnService vpnService) {
                        // This runs on the VPN service instance handed over by runOnVpnService.
                        vpnService.disableNetworkSinkhole();
                    }
                });
            }
        }


    }

    /**
     * Logs the mitigation of the threat stored at the uri.
     */
    void applyMitigated(Uri uri) {
        // Only the mitigation log entry is written here; no server event is sent and neither the
        // database row nor the in-memory flag changes.
        ZDetectionLogger.logMitigation(uri, this);
    }

    @Override
    public JsonObject forensicsJSON() {

        // Returns the cached parsed object itself (or an empty one if parsing failed), so changes
        // made by a caller are visible to later accessor calls.
        return getCachedJSON();
    }

    @Override
    public CharSequence getAlertText() {

        // See if the developer set a custom alert message.
        String alertMessage = ZDetectionLogger.getThreatConfiguration().getAlertText(threatInternalId);
        // A configured alert text for this internal id wins, and it is formatted against this
        // threat. Otherwise the formatter's default text for the threat is used.
        if (!TextUtils.isEmpty(alertMessage)) {
            return ThreatTextFormatter.formatAlertText(this, alertMessage);
        } else {
            // Developer did not set a custom alert message. Use our pre-defined messages.
            return ThreatTextFormatter.getDefaultAlertText(this);
        }
    }

    /**
     * get hash for an app
     *
     * @return app hash
     */
    public String getAppHash() {
        // For APK_SUSPECTED the hash comes from the host-attack file hash; every other type reads
        // the out-of-compliance app hash.
        return getStringFromJSON(getThreatType() == ThreatType.APK_SUSPECTED ? "MalwareHash" : "AppHash");
    }

    /**
     * app name accessor.
     *
     * @return app name
     */
    @Override
    public String getAppName() {
        // AppName may come from the package label or from the package name itself, depending on
        // how it was set at creation.
        return getStringFromJSON("AppName");
    }

    /**
     * get version for an app id
     *
     * @return app version
     */
    public String getAppVersion() {
        return getStringFromJSON("AppVersion");
    }

    /**
     * attack time accessor.
     *
     * @return attack time
     */
    @Override
    public long getAttackTime() {
        // This is the local wall-clock time at which create built the threat, not a time carried
        // in the report.
        return threatTime;
    }

    /**
     * attacker IP address accessor.
     *
     * @return attacker IP address
     */
    public String getAttackerIP() {
        return getStringFromJSON("AttackerIp");
    }

    public String getBSSID() {
        // This is the BSSID recorded when the threat was created; setMitigated(Context) and
        // setNetworkMitigated report it as the previous network.
        return getStringFromJSON("Bssid");
    }

    /**
     * Get domain for blocked HTTP Connections
     */
    public String getBlockedDomain() {
        return getStringFromJSON("BlockedDomain");
    }

    @Override
    public String getButtonText() {

        // Button text is configured per internal threat id rather than stored with the threat.
        return ZDetectionLogger.getThreatConfiguration().getButtonText(threatInternalId);
    }

    /**
     * Possible fake proxy ip
     */
    public String getConfIpAfter() {
        // This is the IP recorded after the proxy configuration change.
        return getStringFromJSON("IpAfter");
    }

    /**
     * get nearby malicious wifi network
     *
     * @return nearby network
     */
    public String getDangerZoneNearbyNetwork() {
        return getStringFromJSON("DangerZoneNearbyNetworks");
    }

    /**
     * Did the detection happen locally?
     */
    public boolean getDetectedLocally() {
        // The value is lowercased before comparing, so "TRUE" also counts as true; an absent key
        // ("") counts as false.
        return TextUtils.equals(getStringFromJSON("DetectedLocally").toLowerCase(), "true");
    }

    /**
     * Forensic JSON of a threat raised by the rule engine
     */
    public String getDynamicForensicJson() {
        // The rule engine's forensic JSON is returned as a raw string and is not parsed here.
        return getStringFromJSON("DynamicForensicJson");
    }

    /**
     * Name of the rule that raised the threat
     */
    public String getDynamicInternalName() {
        return getStringFromJSON("DynamicInternalName");
    }

    /**
     * Trigger value of the rule that raised the threat
     */
    public String getDynamicTrigger() {
        return getStringFromJSON("DynamicTrigger");
    }

    /**
     * File path of the threat
     */
    public String getFilePath() {
        return getStringFromJSON("FilePath");
    }

    @Override
    public String getHumanThreatName() {
        // The name is localized with the logger's context, based on the type derived from
        // threatInternalId.
        return getThreatType().getLocalizedString(ZDetectionLogger.getContext());
    }

    @Override
    public CharSequence getHumanThreatSummary() {
        // The formatter's summary is tried first.
        Spanned threatSummary = ThreatTextFormatter.getSummary(this);
        // Fallback to alert text if no threat summary is provided.
        if (TextUtils.isEmpty(threatSummary)) {
            // An empty summary falls back to getAlertText, which itself falls back to the default
            // alert text.
            return getAlertText();
        } else {
            return threatSummary;
        }
    }

    @Override
    public String getHumanThreatType() {
        // The category's localized string serves as the human-readable type.
        return getThreatCategory().getLocalizedString(ZDetectionLogger.getContext());
    }

    /**
     * Network interface where the attack occurred.
     *
     * @return Network interface
     */
    public String getInterface() {
        // Returns "" when the report had no interface.
        return getStringFromJSON("Interface");
    }

    /**
     * Malicious URL received by the device
     */
    public String getMaliciousUrl() {
        // The suspected URL from the host attack.
        return getStringFromJSON("MaliciousUrl");
    }

    @Override
    public MalwareClassification getMalwareClassification(MalwareClassification.Family family) {
        // Only APK_SUSPECTED threats have classifications. Any other type, or a family with no
        // match, returns null.
        if (getThreatType() == ThreatType.APK_SUSPECTED) {
            List<MalwareClassification> classifications = getMalwareClassifications();
            for (MalwareClassification c : classifications) {
                if (c.getFamily() == family) {
                    return c;
                }
            }
        }
        return null;
    }

    @Override
    public List<MalwareClassification> getMalwareClassifications() {

        // The list is filled at most once per instance, the first time it is empty, and is reused
        // after that. Other types always get the empty list.
        if (getThreatType() == ThreatType.APK_SUSPECTED && malwareClassifications.size() == 0) {
            JsonArray classificationsArray = getCachedJSON().optArray("MalwareClassifications");

            if (classificationsArray == null || classificationsArray.length() == 0) {
                // fall back to the family part of the malware name
                String malwareName = getMalwareName().split("\\.")[0];
                MalwareClassification malwareClassification = MalwareClassification.createFromNameString(malwareName, 1.0);
                malwareClassifications.add(malwareClassification);
            } else {
                for (int i = 0; i < classificationsArray.length(); i++) {
                    JsonObject classification = classificationsArray.getObject(i);
                    String family = classification.getString("family");
                    try {
                        // A numeric family string is read as a family number; for example, "12"
                        // becomes createFromNumberString(12, score).
                        MalwareClassification malwareClassification = MalwareClassification.createFromNumberString(Integer.parseInt(family), classification.getDouble("score"));
                        malwareClassifications.add(malwareClassification);
                    } catch (NumberFormatException nfe) {
                        // family is stored by name rather than number
                        MalwareClassification malwareClassification = MalwareClassification.createFromNameString(classification.getString("family"), classification.getDouble("score"));
                        malwareClassifications.add(malwareClassification);
                    }
                }
            }
        }
        // The internal list itself is returned, so callers share it with later calls.
        return malwareClassifications;
    }

    /**
     * malware name
     *
     * @return malware name
     */
    @Override
    public String getMalwareName() {
        return getStringFromJSON("MalwareName");
    }

    /**
     * malware path accessor.
     *
     * @return malware path
     */
    public String getMalwarePath() {

        // Only application threats have a malware path; every other category returns "".
        if (getThreatCategory() == ThreatCategory.APPLICATION) {
            // Without a stored path, ask the package manager for the installed location
            String possibleAppPath = getStringFromJSON("MalwarePath");
            // When no path was stored, the package manager is asked for the installed location of
            // getPackageName().
            return TextUtils.isEmpty(possibleAppPath) ? PackageUtils.getPackagePath(getPackageName()) : possibleAppPath;
        }
        return "";
    }

    /**
     * Source of where the malware was found (if network)
     */
    public String getMalwareSource() {
        return getStringFromJSON("MalwareSource");
    }

    /**
     * accessor for helpURL
     *
     * @return the help url for a threat
     */
    @Override
    public String getMoreInfoURL() {

        // The help URL is configured per internal threat id.
        return ZDetectionLogger.getThreatConfiguration().getMoreInfoUrl(threatInternalId);
    }

    @Override
    public List<OutOfComplianceCharacteristic> getOocPolicyCharacteristics(String policyName) {
        // An empty list is returned for any type other than out-of-compliance, or when nothing
        // could be read.
        List<OutOfComplianceCharacteristic> oocCharacteristics = new ArrayList();
        if (getThreatType() == ThreatType.OUT_OF_COMPLIANCE_APP) {
            try {
                // The policy name is used directly as a key, matching how initializeAppFields
                // stored it. A missing key or an unknown characteristic name is caught below, and
                // anything added before the failure is kept.
                JsonArray characteristics = getCachedJSON().getArray(policyName);
                for (int i = 0; i < characteristics.length(); i++) {
                    oocCharacteristics.add(OutOfComplianceCharacteristic.valueOf(characteristics.getString(i)));
                }
            } catch (Exception ex) {
                info("\tNo policyName by the name: " + policyName);
            }
        }
        return oocCharacteristics;
    }

    @Override
    public List<String> getOocPolicyNames() {
        List<String> policyNames = new ArrayList();
        if (getThreatType() == ThreatType.OUT_OF_COMPLIANCE_APP) {
            try {
                // A missing ooc_policy_names key lands in the catch and yields an empty list.
                JsonArray policyNamesJsonArray = getCachedJSON().getArray("ooc_policy_names");
                for (int i = 0; i < policyNamesJsonArray.length(); i++) {
                    String name = policyNamesJsonArray.getString(i);
                    policyNames.add(name);
                }
            } catch (Exception ex) {
                info("\tNo ooc policies for this threat.");
            }
        }
        return policyNames;
    }

    /**
     * Version of the running OS.
     */
    public String getOsVersion() {
        return getStringFromJSON("OsVersion");
    }

    @Override
    public String getPackageName() {

        // The key depends on the type: SIDELOADED_APP reads SideloadedAppPackage,
        // DEVICE_ADMIN_ENABLED_APP and ACCESSIBILITY_ENABLED_APP read AppPackageName, and every
        // other type reads PackageName.
        return getStringFromJSON(getThreatType() == ThreatType.SIDELOADED_APP ? "SideloadedAppPackage" : ((getThreatType() == ThreatType.DEVICE_ADMIN_ENABLED_APP || getThreatType() == ThreatType.ACCESSIBILITY_ENABLED_APP) ? "AppPackageName" : "PackageName"));
    }

    /**
     * Process name where the malware was detected
     */
    public String getProcessName() {
        // The process name from the host attack, or "" if none was reported.
        return getStringFromJSON("ProcessName");
    }

    @Override
    public List<ThreatResponse> getResponseList() {
        // lazy init
        if (response.size() == 0) {
            // The list is filled lazily from threatResponseList. If the key is missing or an entry
            // does not parse, the exception is swallowed, the list stays empty or partial, and the
            // next call retries while the list is still empty.
            try {
                JsonArray threatResponseList = getCachedJSON().getArray("threatResponseList");

                for (int i = 0; i < threatResponseList.length(); i++) {
                    response.add(ThreatResponse.valueOf(threatResponseList.getString(i)));
                }
            } catch (Exception ex) {
            }
        }

        // The shared internal list is returned; isAlertVisible reads it to decide whether the user
        // sees an alert.
        return response;
    }

    @Override
    public String getSSID() {
        // The SSID recorded when the threat was created.
        return getStringFromJSON("Ssid");
    }

    @Override
    public String getSeverity() {
        // The severity comes from the configuration by internal id and is returned as its enum
        // name.
        return getThreatSeverity().name();
    }

    /**
     * app developer accessor.
     *
     * @return app developer
     */
    public String getSideloadedAppDeveloper() {
        return getStringFromJSON("SideloadedAppDeveloper");
    }

    /**
     * app name accessor.
     *
     * @return app name
     */
    public String getSideloadedAppName() {
        return getStringFromJSON("SideloadedAppName");
    }

    /**
     * Get threat category.
     */
    @Override
    public ThreatCategory getThreatCategory() {

        // The category is derived from the type each time, so it follows threatInternalId.
        return ThreatType.getThreatType(threatInternalId).getThreatCategory();
    }

    /**
     * forensics JSON data.
     *
     * @return forensics JSON string
     */
    public String getThreatForensicJSON() {
        // The raw string form of the forensics, as produced by onCreated.
        return threatForensicJSON;
    }

    @Override
    public Long getThreatId() {
        // This is null until the field is assigned; create does not set it.
        return _id;
    }

    /**
     * internal threat type ID.
     *
     * @return internal threat type ID
     */
    @Override
    @SuppressWarnings("WeakerAccess")
    public int getThreatInternalID() {
        // This is the raw internal id from the report, which every type, category and
        // configuration lookup keys on.
        return threatInternalId;
    }

    /**
     * accessor for severity.
     *
     * @return severity for a threat
     */
    @Override
    public ThreatSeverity getThreatSeverity() {

        // Severity is taken from the configuration rather than from the stored forensics.
        return ZDetectionLogger.getThreatConfiguration().getSeverity(threatInternalId);
    }

    /**
     * The specific internal ID for this threat. This is a means to have a
     * uniform name across platforms.
     *
     * @return the internal (specific) type of threat
     */
    @Override
    public ThreatType getThreatType() {
        // The type is derived from the internal id each time the method is called.
        return ThreatType.getThreatType(threatInternalId);
    }

    /**
     * accessor for threat UUID.
     *
     * @return threat UUID
     */
    @Override
    public String getThreatUUID() {
        return threatUUID;
    }

    @Override
    public boolean hasMalwareClassification(MalwareClassification.Family family) {
        // This mirrors getMalwareClassification but returns a flag: false for non-APK types or
        // when no family matches.
        boolean hasClassification = false;
        if (getThreatType() == ThreatType.APK_SUSPECTED) {
            List<MalwareClassification> classifications = getMalwareClassifications();
            for (MalwareClassification c : classifications) {
                if (c.getFamily() == family) {
                    hasClassification = true;
                    break;
                }
            }
        }
        return hasClassification;
    }

    @Override
    public boolean isAlertVisible() {
        // The alert is visible only when the stored responses include ALERT_USER; an empty or
        // unreadable list gives false.
        return getResponseList().contains(ThreatResponse.ALERT_USER);
    }

    /**
     * returns true if the Threat has been remediated.
     *
     * @return true if the Threat has been remediated
     */
    @Override
    public boolean isMitigated() {
        // Reflects the in-memory flag, which setMitigated and setMitigated(Context, boolean)
        // update together with the database row.
        return mitigated;
    }

    @Override
    public boolean isSimulated() {
        return simulated;
    }

    /**
     * Mitigates the threat.
     *
     * @param context the application context
     * @param reason  reason to app mitigation
     */
    public void setAppMitigated(Context context, AppMitigationReason reason) {
        // Already-mitigated threats are skipped, so repeated calls send no duplicate events.
        if (!isMitigated()) {
            Map<String, String> descriptiveParams = new HashMap<>();
            // mitigation_reason holds the exact constant name, which doMitigationOld parses back
            // with valueOf.
            descriptiveParams.put("mitigation_reason", reason.name());
            descriptiveParams.put("package_name", getPackageName());
            if (getThreatType() == ThreatType.OUT_OF_COMPLIANCE_APP) {
                // Out-of-compliance threats also carry their hash and version.
                descriptiveParams.put("app_hash", getAppHash());
                descriptiveParams.put("app_version", getAppVersion());
            }
            if (getThreatType() == ThreatType.SIDELOADED_APP) {
                // Sideloaded threats also carry developer, name and package, matching the fields
                // doMitigationOld sends.
                descriptiveParams.put("sideloaded_app_developer", getSideloadedAppDeveloper());
                descriptiveParams.put("sideloaded_app_name", getSideloadedAppName());
                descriptiveParams.put("sideloaded_app_package", getPackageName());
            }
            // All of these entries reach doMitigation as parameters; doMitigationOld uses only
            // mitigation_reason.
            setMitigated(context, descriptiveParams);
        }
    }

    /**
     * Marks the threat is mitigated.
     *
     * @param context the application context
     */
    public void setMitigated(final Context context) {

        // A threat that is already mitigated is left unchanged.
        if (!isMitigated()) {
            if (getThreatCategory() == ThreatCategory.APPLICATION) {
                AppMitigationReason mitigationReason = AppMitigationReason.UNKNOWN;
                // The order of the checks matters. A valid recorded path that no longer exists
                // gives DELETED, even if the package is also uninstalled. Otherwise, a missing
                // package gives UNINSTALLED. Otherwise the reason stays UNKNOWN.
                if (PackageUtils.isValidPath(getMalwarePath()) && !new File(getMalwarePath()).exists()) {
                    mitigationReason = AppMitigationReason.DELETED;
                } else if (!PackageUtils.isPackageInstalled(getPackageName())) {
                    mitigationReason = AppMitigationReason.UNINSTALLED;
                }
                // App threats go through setAppMitigated so that the reason and the package
                // details are added to the map.
                setAppMitigated(context, mitigationReason);
            } else {
                Map<String, String> descriptiveParams = new HashMap<>();
                if (getThreatCategory() == ThreatCategory.NETWORK) {
                    // Without live connection data, the new network is reported as "Unknown" and
                    // the previous one is taken from the forensics. That gives "" for either value
                    // when it was not recorded at creation.
                    descriptiveParams.put("bssid", "Unknown");
                    descriptiveParams.put("ssid", "Unknown");
                    descriptiveParams.put("last_bssid", getBSSID());
                    descriptiveParams.put("last_ssid", getSSID());
                }

                // Non-network, non-app threats send an empty map, so their event carries only the
                // UUID and the type.
                setMitigated(context, descriptiveParams);
            }
        }
    }

    /**
     * Sets the mitigation manually
     *
     * @param context the application context
     * @param value   set the mitigation to this value.
     */
    public void setMitigated(Context context, boolean value) {

        // Passing true goes through setMitigated(Context), which does nothing if the threat is
        // already mitigated.
        if (value == true) {
            setMitigated(context);
        } else {
            // Clearing the flag only rewrites the database row and the in-memory field; no server
            // event is sent. Unlike the true path, this one dereferences the context without a
            // null check.
            Uri viewThreatZCloud = ZDetectionProvider.getContentUriThreats(context).
                    buildUpon().appendPath("uuid").appendPath(threatUUID).build();
            ContentValues valuesUuid = new ContentValues();
            valuesUuid.put("mitigated", false);
            context.getContentResolver().update(viewThreatZCloud, valuesUuid, null, null);
            mitigated = false;
        }

    }

    /**
     * Marks a network threat as mitigated, sending the new network data and the
     * previous network data to the server.
     *
     * @param context the application context
     * @param last    the network reported as the new network, may be null
     * @param current the network reported as the previous network, may be null
     */
    public void setNetworkMitigated(Context context, WifiConnection last, WifiConnection current) {
        // A null context makes the whole call a no-op, including the VPN sinkhole check. There is
        // no isMitigated check here, so each call with a context sends an event and rewrites the
        // row.
        if (context != null) {
            Map<String, String> descriptiveParams = new HashMap<>();

            //New network data
            // without a connection the new network is reported as unknown
            if (last == null) {
                // Without a connection, the new network is reported as "Unknown" for both fields.
                descriptiveParams.put("bssid", "Unknown");
                descriptiveParams.put("ssid", "Unknown");
            } else {
                descriptiveParams.put("ssid", last.ssid);
                descriptiveParams.put("bssid", last.bssid);
            }

            //Old network data
            // if the current is undefined, we will use the network from the forensic.
            if (current == null) {
                // Without a current connection, the previous network falls back to the SSID and
                // BSSID recorded in the forensics.
                descriptiveParams.put("last_bssid", getBSSID());
                descriptiveParams.put("last_ssid", getSSID());
            } else {
                descriptiveParams.put("last_bssid", current.bssid);
                descriptiveParams.put("last_ssid", current.ssid);
            }

            // These four keys are exactly the ones the NETWORK branch of doMitigationOld reads.
            setMitigated(context, descriptiveParams);
        }
    }

    @Override
    public String toString(String format) {
        // Formatting of the template string is handed to ThreatTextFormatter with this threat as
        // the source of values.
        return ThreatTextFormatter.format(this, format);
    }

}
