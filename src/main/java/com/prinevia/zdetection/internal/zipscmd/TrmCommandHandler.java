/*
 * Applies a threat-response command from the cloud to the device. handle() takes the command's TRM
 * update and, in a fixed order, stores the supported-feature flags, passes the responses to the
 * threat response manager, and saves the SafetyNet and Knox keys. It then requests the permissions
 * the responses need, saves the danger zone URL and customer name, and applies the collection
 * list, which also purges stored threats of types no longer collected. Its results are kept in
 * ZipsStatistics stats and shared preferences rather than in fields. It ends by notifying the
 * optional TRM callback and submitting a rules-updated device event.
 */
package com.prinevia.zdetection.internal.zipscmd;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.prinevia.config.Version;
import com.prinevia.zdetection.SupportedFeatures;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.handlers.CommandHandler;
import com.prinevia.zdetection.knox.KnoxManager;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.ZDetectionUrls;
import com.prinevia.zdetection.utils.ZPermissionChecker;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zdeviceevents.ZDeviceEvents;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Has no fields, so repeated commands only overwrite stats and preferences. forCommand ties it to
 * COMMAND_SET_THREAT_RESPONSE.
 */
public class TrmCommandHandler implements CommandHandler {

    /**
     * Logs every threat type, sorted by name, with its severity and collect state.
     */
    private void logThreatTypes(Context context) {
        // Keying by enum name gives alphabetical log order instead of declaration order.
        TreeMap<String, ThreatType> threatTypesByName = new TreeMap<>();
        for (ThreatType type : ThreatType.values()) {
            threatTypesByName.put(type.name(), type);
        }
        logTrm("ThreatTypes and values:");
        Iterator<Map.Entry<String, ThreatType>> iterator = threatTypesByName.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ThreatType> entry = iterator.next();
            // Each line shows the current severity and collect stat for one type, read at the
            // moment of logging.
            logTrm(entry.getKey() + ": severity="
                    + ZDetectionInternal.getThreatSeverity(entry.getValue()) + " collect="
                    + ZipsStatistics.getInstance(context).getCollectStat(entry.getValue()));
        }
    }

    /**
     * Public and static so the key can be stored without a handler instance. A null or empty key
     * is rejected with an error log and leaves any previously stored "apikey" untouched.
     */
    public static void storeSafetyNetKey(Context context, String key) {
        if (key != null && !key.isEmpty()) {
            ZLog.i("SafetyNetChecker received new apikey from TRM");
            // apply() writes asynchronously, so the call returns before the preference reaches
            // disk.
            context.getSharedPreferences("safety_net", Context.MODE_PRIVATE).edit().putString("apikey", key).apply();
        } else {
            ZLog.e("SafetyNetChecker - Error, attempting to set blank apikey from TRM");
        }
    }

    /**
     * Works in two passes. The first scans every response of every threat into three flags. The
     * second turns those flags into permission names and two boolean stats. The loop does not stop
     * early, so one matching response anywhere sets a flag.
     */
    private void applyThreatResponses(Context context, List<ZipsZcloud.ThreatResponse> threatResponses) {
        logTrm("initializeResponseList()");
        boolean networkSinkholeFound = false;
        boolean vpnServiceNeeded = false;
        boolean vpnTunnelingFound = false;

        for (ZipsZcloud.ThreatResponse mitigations : threatResponses) {
            logTrm("\t\tResponse for threat: " + mitigations.getThreat());
            for (ZipsZcloud.response_type response_type : mitigations.getResponsesList()) {
                logTrm("\t\t\tResponse Type: " + response_type);
                // Any of these ten Knox response types sets this flag, and the flag is used only
                // by the Knox permission branch below.
                if (response_type == response_type.KNOX_ACTION_NETWORK
                        || response_type == response_type.KNOX_BLOCK_ALL_NETWORK
                        || response_type == response_type.KNOX_BLOCK_APP
                        || response_type == response_type.KNOX_BLOCK_BLUETOOTH
                        || response_type == response_type.KNOX_BLOCK_CELLULAR_DATA
                        || response_type == response_type.KNOX_BLOCK_PHONECALLS
                        || response_type == response_type.KNOX_BLOCK_SMS
                        || response_type == response_type.KNOX_BLOCK_WIFI_SSID
                        || response_type == response_type.KNOX_DISABLE_APP
                        || response_type == response_type.KNOX_UNINSTALL_APP) {
                    networkSinkholeFound = true;
                }
                // A sinkhole and a tunnel response are tracked separately because each is saved as
                // its own stat, though both lead to the same VPN permission.
                if (response_type == response_type.NETWORK_SINKHOLE) {
                    vpnServiceNeeded = true;
                }
                if (response_type == response_type.TUNNEL_UNSECURED_TRAFFIC) {
                    vpnTunnelingFound = true;
                }
            }
        }

        // Collecting the names first lets a single notifyPermissionsRequired call cover every
        // response type.
        List<String> zDeviceEventPermissionList = new ArrayList<>();

        if (networkSinkholeFound) {
            // A Knox action is present: request device admin and Knox permissions on Knox devices.
            if (KnoxManager.isKnoxDevice()) {
                logTrm("\tFound Knox Action and this is a Knox device. Adding permissions.");

                // If the Knox permission was previously requested, there is no need to re-add it.
                int knoxEventQty = ZPermissionChecker.getPermissionRequestCount(context,
                        "prinevia.mock.permission.knox");
                // A count of zero or below adds both deviceadmin and knox. Any earlier knox
                // request skips both, including deviceadmin.
                if (knoxEventQty <= 0) {
                    zDeviceEventPermissionList.add("prinevia.mock.permission.deviceadmin");
                    zDeviceEventPermissionList.add("prinevia.mock.permission.knox");
                }
            } else {
                logTrm("\tFound Knox Action and this is NOT Knox device. Ignoring permissions.");
            }
        }

        // Either flag adds localvpn exactly once. A TRM with both a sinkhole and a tunnel response
        // still yields one entry.
        if (vpnServiceNeeded || vpnTunnelingFound) {
            logTrm("\tVPN Service is required...");
            zDeviceEventPermissionList.add("prinevia.mock.permission.localvpn");
        }

        // Save whether the TRM contains a sinkhole response.
        ZipsStatistics.setBooleanStat("STAT_VPN_IN_TRM_RESPONSE", vpnServiceNeeded);

        // Save whether the TRM contains a tunneling response.
        ZipsStatistics.setBooleanStat("STAT_VPN_TUNNEL_IN_TRM_RESPONSE",
                vpnTunnelingFound);

        // Request the permissions needed for the responses.
        if (!zDeviceEventPermissionList.isEmpty()) {
            // toArray with an empty array returns a new array sized to the list.
            String[] permissionStringsArray = zDeviceEventPermissionList.toArray(new String[0]);
            // Reached only for a non-empty list, so no empty permission request is ever sent.
            ZDetectionInternal.notifyPermissionsRequired(permissionStringsArray);
        }
    }

    /**
     * Retrieves the list from TRM of threat types that we can send collect data for.
     *
     * @param tams the TRM update
     */
    private void applyCollectionList(Context context, ZipsZcloud.TRMUpdate tams) {
        // Writes a COLLECT_<id> stat for each listed threat that carries a collect value. It also
        // sets dedicated stats for five threat types and purges stored threats whose collection is
        // turned off.
        logTrm("checkThreatCollectionList: bundled=" + tams.getBundledTrm());
        List<ZipsZcloud.ThreatCollect> threatCollectList = tams.getThreatCollectList();

        // TreeMaps keyed by threat id keep the log sorted. A repeated id within one map keeps only
        // the last entry. An id listed once as enabled and once as disabled lands in both maps,
        // and because the disabled loop runs second, its COLLECT_ value ends false.
        TreeMap<Integer, ZipsZcloud.ThreatCollect> enabledTCL = new TreeMap<>();
        TreeMap<Integer, ZipsZcloud.ThreatCollect> disabledTCL = new TreeMap<>();

        // Build the enabled and disabled lists
        for (ZipsZcloud.ThreatCollect threatCollect : threatCollectList) {
            int threatId = threatCollect.getThreat();

            // Entries without a collect value are skipped entirely, so their COLLECT_ stat keeps
            // its earlier value and their stored threats remain.
            if (!threatCollect.hasCollect()) {
                continue;
            }
            if (threatCollect.getCollect()) {
                enabledTCL.put(threatId, threatCollect);
            } else {
                disabledTCL.put(threatId, threatCollect);
            }

            // Threat types with their own enabled stat.
            if (threatId == ZipsZcloud.threat_type.ROGUE_ACCESS_POINT_NEARBY.ordinal()) {
                ZipsStatistics.setBooleanStat("STAT_ROGUE_ACCESS_NEARBY_ENABLED", threatCollect.getCollect());
            } else if (threatId == ZipsZcloud.threat_type.BLUEBORNE_VULNERABLE.ordinal()) {
                ZipsStatistics.setBooleanStat("STAT_BLUEBORNE_ENABLED", threatCollect.getCollect());
            } else if (threatId == ZipsZcloud.threat_type.ANDROID_NOT_UPDATED.ordinal()) {
                ZipsStatistics.setBooleanStat("STAT_ANDROID_NOT_UPDATED_ENABLED", threatCollect.getCollect());
            } else if (threatId == ZipsZcloud.threat_type.VULNERABLE_NON_UPGRADEABLE_ANDROID_VERSION.ordinal()) {
                ZipsStatistics.setBooleanStat("STAT_VULNERABLE_OS_NON_UPGRADABLE_ENABLED", threatCollect.getCollect());
            } else if (threatId == ZipsZcloud.threat_type.GOOGLE_PLAY_PROTECT_DISABLED.ordinal()) {
                ZipsStatistics.setBooleanStat("STAT_VERIFY_APPS_ENABLED", threatCollect.getCollect());
            }
        }

        logTrm("\tEnabled threats collection:");
        for (Map.Entry<Integer, ZipsZcloud.ThreatCollect> entry : enabledTCL.entrySet()) {
            ZipsZcloud.ThreatCollect threatCollect = entry.getValue();
            int threatId = threatCollect.getThreat();
            // Ids at or beyond the ThreatType range are logged by number. For example, id 999 logs
            // as "999 : 999".
            String threatName = (threatId < ThreatType.values().length) ? ThreatType.values()[threatId].name() : Integer.toString(threatId);
            logTrm("\t\t" + threatId + " : " + threatName);

            // The key embeds the raw id. Threat 12 becomes "COLLECT_12".
            ZipsStatistics.setBooleanStat("COLLECT_" + threatCollect.getThreat(), true);
        }

        logTrm("\tDisabled threats collection:");
        for (Map.Entry<Integer, ZipsZcloud.ThreatCollect> entry : disabledTCL.entrySet()) {
            ZipsZcloud.ThreatCollect threatCollect = entry.getValue();
            int threatId = threatCollect.getThreat();
            // The same name lookup as the enabled loop.
            String threatName = (threatId < ThreatType.values().length) ? ThreatType.values()[threatId].name() : Integer.toString(threatId);

            logTrm("\t\t" + threatId + " : " + threatName);

            // Update the statistics
            ZipsStatistics.setBooleanStat("COLLECT_" + threatCollect.getThreat(), false);

            // Mitigate and delete the existing threats of a type that is no longer collected.
            final List<Threat> list = ThreatUtil.getAllThreats(ThreatType.getThreatType(threatId));
            // Each stored threat is marked mitigated before it is deleted, so the mitigation step
            // runs on a record that still exists.
            for (final Threat threat : list) {
                threat.setMitigated(context);
                ThreatUtil.deleteThreat(context, threat);
            }
        }

        // If neither suspected APKs nor sideloaded apps are collected, clear the last
        // malware scan date and the stored app scan results.
        if (!ZipsStatistics.getInstance(context).getCollectStat(ThreatType.APK_SUSPECTED)
                && !ZipsStatistics.getInstance(context).getCollectStat(ThreatType.SIDELOADED_APP)) {
            // A date of 0 replaces the last malware scan time.
            ZipsStatistics.setStat("STAT_MALWARE_DATE", 0L);
            // Clears the whole "last_mal_scan" preference file through the application context
            // rather than the context passed in.
            ZDetectionInternal.getAppContext().getSharedPreferences("last_mal_scan", Context.MODE_PRIVATE).edit().clear().apply();
        }
    }

    /**
     * Stores the supported features from the TRM. All features are reset to unsupported
     * first and then the listed ones are enabled.
     *
     * @param supportedFeaturesList the list of features supported
     */
    private void applySupportedFeatures(List<ZipsZcloud.SupportedFeatures> supportedFeaturesList) {
        // Resets every feature to unsupported and then enables only the listed ones, so a feature
        // dropped from the TRM becomes unsupported. An empty list leaves every feature
        // unsupported.
        logTrm("setSupportedFeatures: size=" + supportedFeaturesList.size());
        ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Supported Features: " + supportedFeaturesList.size());
        // One editor carries the reset and every enable, so a single commit writes them together.
        SharedPreferences.Editor editor = SupportedFeatures.createEditor();

        // Reset the supported features so the values can be initialized
        SupportedFeatures.setAllFeatures(editor, false);
        // Listed features with no mapping below are logged as enabled but stay unsupported.
        for (ZipsZcloud.SupportedFeatures supportedFeature : supportedFeaturesList) {
            logTrm("\tEnabling: " + supportedFeature.name());
            ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Enabling: " + supportedFeature.name());

            // Map the TRM feature to the local feature
            if (supportedFeature == ZipsZcloud.SupportedFeatures.VULNERABLE_OS) {
                SupportedFeatures.setSupported(editor, SupportedFeatures.FEATURE.VULNERABLE_OS, true);
            } else if (supportedFeature == ZipsZcloud.SupportedFeatures.BLUEBORNE_VULNERABLE_SUPPORT) {
                SupportedFeatures.setSupported(editor, SupportedFeatures.FEATURE.VULNERABLE_BLUEBORNE, true);
            } else if (supportedFeature == ZipsZcloud.SupportedFeatures.COMBINED_WHITELIST_BLACKLIST) {
                SupportedFeatures.setSupported(editor, SupportedFeatures.FEATURE.COMBINED_WHITE_BLACKLIST, true);
            } else if (supportedFeature == ZipsZcloud.SupportedFeatures.MALWARE_FILTER_SCAN_SUPPORT) {
                SupportedFeatures.setSupported(editor, SupportedFeatures.FEATURE.FILTER_SCAN, true);
            } else if (supportedFeature == ZipsZcloud.SupportedFeatures.CONSOLIDATED_MITIGATIONS) {
                SupportedFeatures.setSupported(editor, SupportedFeatures.FEATURE.CONSOLIDATED_MITIGATIONS, true);
            }
        }

        // Nothing is persisted until this commit, after the whole list has been applied.
        SupportedFeatures.commit(editor);
    }

    @Override
    public ZipsZcloud.zips_command_names forCommand() {
        // Names the single command type this handler answers to.
        return ZipsZcloud.zips_command_names.COMMAND_SET_THREAT_RESPONSE;
    }

    @Override
    public void handle(Context context, ZipsZcloud.zIPSCommand command, String response) {
        // Runs each step in sequence on the same TRM update. Feature flags are committed first,
        // and the event and callback come last, after every stat is written.
        logTrm("handle()");
        logTrm("\tBundled Version: " + command.getTrmUpdate().getBundledTrm());
        ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Loaded TRM: bundled=" + command.getTrmUpdate().getBundledTrm());
        logTrm("\tCalculating supported features.");
        applySupportedFeatures(command.getTrmUpdate().getSupportedFeaturesList());

        logTrm("\tSetting the Threat responses.");
        // The whole update goes to the threat response manager. applyThreatResponses below reads
        // the same response list again only to derive permissions and VPN stats.
        ZDetectionInternal.getThreatResponseManager().setThreatResponses(command.getTrmUpdate());

        // Store the SafetyNet API key from TRM.
        logTrm("\tSetting the SafetyNet key.");
        // An empty key from the TRM is logged as an error and the stored key is kept.
        storeSafetyNetKey(context, command.getTrmUpdate().getAndroidApiKey());

        // Initialize the KNOX API key.
        if (!KnoxManager.isMtdActivated(context)) {
            logTrm("\tSetting the Knox key.");
            KnoxManager.setApiKey(context, command.getTrmUpdate().getKnoxLicenseKey(),
                    KnoxManager.KnoxKeyType.STANDARD);
        } else {
            // The MTD state changes only which message is logged. The license key is still stored
            // as STANDARD on the next line.
            logTrm("\tSkipping standard KNOX key (MTD is activated).");
            KnoxManager.setApiKey(context, command.getTrmUpdate().getKnoxLicenseKey(),
                    KnoxManager.KnoxKeyType.STANDARD);
        }

        logTrm("\tInitialize the local TRM.");
        // Store the TRM for threat responses.
        applyThreatResponses(context, command.getTrmUpdate().getThreatResponsesList());

        // Set the danger zone URL. The URL will not be set if there is an empty string present.
        String dzUrl = command.getTrmUpdate().getDangerZoneUrl();
        // TextUtils.isEmpty is true for both null and "", so in either case the previous URL stays
        // in place.
        if (!TextUtils.isEmpty((dzUrl))) {
            ZDetectionUrls.setUrl("STAT_DANGERZONE_URL", dzUrl);
        }

        // Updates the customer name.
        try {
            // Any exception while reading the customer info or storing the name is swallowed. The
            // name is then not logged, and the remaining steps still run.
            ZipsStatistics.setStat("STAT_CUSTOMER_NAME",
                    command.getTrmUpdate().getCustomerInfo().getName());
            logTrm("Updated customer name: " + command.getTrmUpdate().getCustomerInfo().getName());
        } catch (Exception e) {
            // ignore
        }

        // Update which threats are collected; existing threats of types that are not collected are purged.
        logTrm("\tSetting threat collection stats.");
        // This step can delete stored threats, and it runs after the responses and permissions
        // have been handled.
        applyCollectionList(context, command.getTrmUpdate());

        // Only a downloaded (not bundled) TRM updates the download date.
        if (!command.getTrmUpdate().getBundledTrm()) {
            // The stored value is milliseconds since the epoch. A bundled TRM leaves the previous
            // date unchanged.
            ZipsStatistics.setStat("STAT_TRM_DOWNLOAD_DATE", System.currentTimeMillis());
        }

        // Non-release builds log all threat types.
        if (!Version.IS_RELEASE_VER) {
            // The listing reflects the collect stats after applyCollectionList has written them.
            logThreatTypes(context);
        }

        // The callback is optional and receives whether the applied TRM was bundled.
        if (ZDetectionInternal.getTrmCallback() != null) {
            ZDetectionInternal.getTrmCallback().onUpdate(command.getTrmUpdate().getBundledTrm());
        }

        // Submitted after every step, so listeners see the fully applied rules.
        ZDeviceEvents.getInstance().submit("com.prinevia.rules.updated");
    }

    /**
     * Logs a TRM message.
     *
     * @param s message to log
     */
    private static void logTrm(String s) {
        // The "SetTRM: " prefix groups these messages. For example, logTrm("handle()") logs
        // "SetTRM: handle()" at info level.
        ZLog.i("SetTRM: " + s);
    }
}
