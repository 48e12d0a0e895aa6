package com.prinevia.zdetection.knox;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.firewall.FirewallRule;
import com.samsung.android.knox.net.wifi.WifiPolicy;
import com.prinevia.zcloud.common.Zcloud;
import com.prinevia.zdetection.api.v1.enums.ThreatResponse;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Static facade over the Samsung Knox policies: licence, MTD state, threat responses and the
 * features the console enables. The licence and network analytics results arrive at the receiver
 * KnoxManager$1; the switch map of the data loss prevention interfaces is KnoxManager$2. Every Knox
 * call that fails (no Knox, no licence) is logged and skipped.
 */
public final class KnoxManager {

    public enum KnoxKeyType { ADVANCED_MTD, STANDARD }

    private static final String PREFS = "knox_manager";
    private static final String NETWORK_PROFILE = "Z_NETWORK_COLLECTION";
    private static KnoxManager$1 knoxReceiver;

    private interface KnoxAction {
        void run(EnterpriseDeviceManager edm) throws Exception;
    }

    private KnoxManager() {
    }

    private static void logMessage(String message) {
        ZLog.i("[ZKNOX] KnoxManager: " + message);
    }

    private static void apply(Context context, String name, KnoxAction action) {
        logMessage(name);
        try {
            action.run(EnterpriseDeviceManager.getInstance(context));
        } catch (Throwable t) {
            logMessage(name + " failed: " + t);
        }
    }

    // Named as the receiver KnoxManager$1 calls them: the preferences holding the Knox state.
    static SharedPreferences access$000(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // Keeps the package from being force-stopped or uninstalled once the licence is active.
    static void access$100(Context context, String packageName) {
        apply(context, "protectPackage " + packageName, edm -> {
            edm.getApplicationPolicy().addPackagesToForceStopBlackList(Collections.singletonList(packageName));
            edm.getApplicationPolicy().setApplicationUninstallationDisabled(packageName);
        });
    }

    public static boolean isKnoxDevice() {
        try {
            return EnterpriseDeviceManager.getAPILevel() > 0;
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean isActivated(Context context) {
        return isMtdActivated(context) || access$000(context).getBoolean("knox_standard_enabled", false);
    }

    public static boolean isMtdActivated(Context context) {
        return access$000(context).getBoolean("knox_mtd_enabled", false);
    }

    public static KnoxKeyType getKeyType(Context context) {
        return KnoxKeyType.valueOf(access$000(context).getString("knox_key_type", KnoxKeyType.STANDARD.name()));
    }

    public static void setApiKey(Context context, String key, KnoxKeyType keyType) {
        access$000(context).edit().putString("knox_key", key).putString("knox_key_type", keyType.name()).apply();
    }

    /**
     * Asks Knox to activate the stored key; the result arrives as KNOX_LICENSE_STATUS at the
     * receiver.
     */
    public static void activateLicense(Context context) {
        registerReceiver(context);
        final String key = access$000(context).getString("knox_key", null);
        if (key == null) {
            logMessage("activateLicense: no key");
            return;
        }
        try {
            KnoxEnterpriseLicenseManager.getInstance(context).activateLicense(key);
        } catch (Throwable t) {
            logMessage("activateLicense failed: " + t);
        }
    }

    public static void deActivateLicense(Context context) {
        registerReceiver(context);
        try {
            KnoxEnterpriseLicenseManager.getInstance(context).deActivateLicense(access$000(context).getString("knox_key", null));
        } catch (Throwable t) {
            logMessage("deActivateLicense failed: " + t);
        }
        access$000(context).edit().putBoolean("knox_mtd_enabled", false).putBoolean("knox_standard_enabled", false).apply();
        ZipsStatistics.setBooleanStat("STAT_KNOX_ADVANCED_MTD_ENABLED", false);
    }

    private static synchronized void registerReceiver(Context context) {
        if (knoxReceiver == null) {
            knoxReceiver = new KnoxManager$1();
            IntentFilter filter = new IntentFilter("com.samsung.android.knox.intent.action.NPA_STATUS");
            filter.addAction("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS");
            filter.addAction("com.samsung.android.knox.intent.action.DUMP_LOG_RESULT");
            context.getApplicationContext().registerReceiver(knoxReceiver, filter);
        }
    }

    /**
     * Registers the network monitor profile; once registered (NPA_STATUS) the receiver starts the
     * collection.
     */
    public static void initNetworkCollection(Context context) {
        registerReceiver(context);
        try {
            EnterpriseKnoxManager.getInstance(context).getNetworkAnalytics().registerNetworkMonitorProfile(NETWORK_PROFILE);
        } catch (Throwable t) {
            logMessage("initNetworkCollection failed: " + t);
        }
    }

    public static void sendKnoxStateEvent(Context context, Zcloud.zEventKnoxMtdStateUpdate.KnoxStateType state, String message) {
        logMessage("sendKnoxStateEvent: " + state + " " + message);
        Zcloud.zEventHeader header = Zcloud.zEventHeader.newBuilder().setType(Zcloud.event_type.GENERIC_EVENT)
                .setGenericEvent(Zcloud.generic_event_names.EVENT_KNOX_MTD_STATE_UPDATE).build();
        Zcloud.zEventKnoxMtdStateUpdate update = Zcloud.zEventKnoxMtdStateUpdate.newBuilder().setState(state).setMessage(message).build();
        com.prinevia.zips.Zcloud.notifyEventObj(Zcloud.zEvent.newBuilder().setHeader(header)
                .setGeneralEvent(Zcloud.zGeneralEvent.newBuilder().setKnoxMtdState(update)).build());
    }

    /**
     * Runs the Knox responses of every threat that is still active, for threats reported before
     * the licence was active.
     */
    public static void applyActionsForActiveThreats(Context context) {
        for (Threat threat : ThreatUtil.getAllThreats()) {
            if (threat.isMitigated()) {
                continue;
            }
            List<ThreatResponse> responses = threat.getResponseList();
            String packageName = threat.getPackageName();
            if (responses.contains(ThreatResponse.KNOX_ACTION_NETWORK)) denyPackageTraffic(context, packageName);
            if (responses.contains(ThreatResponse.KNOX_BLOCK_ALL_NETWORK)) blockAllNetworkWithFirewall(context);
            if (responses.contains(ThreatResponse.KNOX_BLOCK_BLUETOOTH)) blockAllBluetooth(context);
            if (responses.contains(ThreatResponse.KNOX_BLOCK_CELLULAR_DATA)) blockCellularData(context);
            if (responses.contains(ThreatResponse.KNOX_BLOCK_PHONECALLS)) blockPhonecalls(context);
            if (responses.contains(ThreatResponse.KNOX_BLOCK_SMS)) blockSMS(context);
            if (responses.contains(ThreatResponse.KNOX_BLOCK_WIFI_SSID)) blockWifiSSID(context, threat.getSSID());
            if (responses.contains(ThreatResponse.KNOX_DISABLE_APP)) disableApplication(context, packageName);
            if (responses.contains(ThreatResponse.KNOX_UNINSTALL_APP)) uninstallApplication(context, packageName, false);
            if (responses.contains(ThreatResponse.KNOX_BLOCK_APP)) blockApp(context, packageName);
            if (responses.contains(ThreatResponse.KNOX_DATA_LOSS_PREVENTION)) applyDataLossPreventionActions(context);
        }
    }

    /** Stores the interfaces the console wants closed when a threat asks for data loss prevention. */
    public static void updateDataLossPreventionActions(Context context, ZipsZcloud.zCommandAdvDetectionAndDataLossPrevention command) {
        Set<String> interfaces = new HashSet<>();
        for (ZipsZcloud.zCommandAdvDetectionAndDataLossPrevention.interface_type type : command.getBlockedInterfacesList()) {
            interfaces.add(type.name());
        }
        access$000(context).edit().putStringSet("dlp_interfaces", interfaces).apply();
    }

    public static void applyDataLossPreventionActions(Context context) {
        for (String name : access$000(context).getStringSet("dlp_interfaces", Collections.<String>emptySet())) {
            final ZipsZcloud.zCommandAdvDetectionAndDataLossPrevention.interface_type type =
                    ZipsZcloud.zCommandAdvDetectionAndDataLossPrevention.interface_type.valueOf(name);
            apply(context, "dataLossPrevention " + name, edm -> {
                switch (KnoxManager$2.$SwitchMap$com$prinevia$zips$zcloud$ZipsZcloud$zCommandAdvDetectionAndDataLossPrevention$interface_type[type.ordinal()]) {
                    case 1:
                        edm.getRestrictionPolicy().allowWiFi(false);
                        break;
                    case 2:
                        edm.getRestrictionPolicy().setEnableNFC(false);
                        break;
                    case 3:
                        edm.getRestrictionPolicy().allowBluetooth(false);
                        break;
                    case 4:
                        edm.getRestrictionPolicy().setCellularData(false);
                        break;
                    case 5:
                        edm.getRestrictionPolicy().allowAndroidBeam(false);
                        break;
                }
            });
        }
    }

    public static boolean addPackageToBatteryOptimizationWhiteList(Context context, String packageName) {
        try {
            return EnterpriseDeviceManager.getInstance(context).getApplicationPolicy()
                    .addPackageToBatteryOptimizationWhiteList(new AppIdentity(packageName, null)) == 0;
        } catch (Throwable t) {
            logMessage("addPackageToBatteryOptimizationWhiteList failed: " + t);
            return false;
        }
    }

    /** A package Knox can't tell about counts as enabled. */
    public static boolean getApplicationStateEnabled(Context context, String packageName) {
        try {
            return EnterpriseDeviceManager.getInstance(context).getApplicationPolicy().getApplicationStateEnabled(packageName);
        } catch (Throwable t) {
            return true;
        }
    }

    public static void blockApp(Context context, String packageName) {
        apply(context, "blockApp " + packageName, edm -> edm.getApplicationPolicy().addPackagesToPreventStartBlackList(Collections.singletonList(packageName)));
    }

    public static void allowApp(Context context, String packageName) {
        apply(context, "allowApp " + packageName, edm -> edm.getApplicationPolicy().removePackagesFromPreventStartBlackList(Collections.singletonList(packageName)));
    }

    public static void disableApplication(Context context, String packageName) {
        apply(context, "disableApplication " + packageName, edm -> edm.getApplicationPolicy().setDisableApplication(packageName));
    }

    public static void enableApp(Context context, String packageName) {
        apply(context, "enableApp " + packageName, edm -> edm.getApplicationPolicy().setEnableApplication(packageName));
    }

    public static void uninstallApplication(Context context, String packageName, boolean keepData) {
        apply(context, "uninstallApplication " + packageName, edm -> edm.getApplicationPolicy().uninstallApplication(packageName, keepData));
    }

    public static void blockVpns(Context context) {
        apply(context, "blockVpns", edm -> edm.getRestrictionPolicy().allowVpn(false));
    }

    public static void allowVpns(Context context) {
        apply(context, "allowVpns", edm -> edm.getRestrictionPolicy().allowVpn(true));
    }

    public static void blockAllBluetooth(Context context) {
        apply(context, "blockAllBluetooth", edm -> edm.getRestrictionPolicy().allowBluetooth(false));
    }

    public static void blockCellularData(Context context) {
        apply(context, "blockCellularData", edm -> edm.getRestrictionPolicy().setCellularData(false));
    }

    public static void blockPhonecalls(Context context) {
        apply(context, "blockPhonecalls", edm -> edm.getPhoneRestrictionPolicy().setEmergencyCallOnly(true));
    }

    public static void blockSMS(Context context) {
        apply(context, "blockSMS", edm -> {
            edm.getPhoneRestrictionPolicy().allowIncomingSms(false);
            edm.getPhoneRestrictionPolicy().allowOutgoingSms(false);
        });
    }

    public static void blockWifiSSID(Context context, String ssid) {
        apply(context, "blockWifiSSID " + ssid, edm -> edm.getWifiPolicy().addBlockedNetwork(ssid));
    }

    public static void unblockWifiSSID(Context context, String ssid) {
        apply(context, "unblockWifiSSID " + ssid, edm -> edm.getWifiPolicy().removeBlockedNetwork(ssid));
    }

    public static void forceMinimumWifiSecurity(Context context) {
        apply(context, "forceMinimumWifiSecurity", edm -> edm.getWifiPolicy().setMinimumRequiredSecurityLevel(WifiPolicy.SECURITY_LEVEL_WPA));
    }

    public static void allowMinimumWifiSecurity(Context context) {
        apply(context, "allowMinimumWifiSecurity", edm -> edm.getWifiPolicy().setMinimumRequiredSecurityLevel(WifiPolicy.SECURITY_LEVEL_OPEN));
    }

    public static void forceDataEncrypted(Context context) {
        apply(context, "forceDataEncrypted", edm -> edm.getSecurityPolicy().setInternalStorageEncryption(true));
    }

    public static void allowDataUnencrypted(Context context) {
        apply(context, "allowDataUnencrypted", edm -> edm.getSecurityPolicy().setInternalStorageEncryption(false));
    }

    /** Our own app can't be stopped or removed, so its phishing protection stays on. */
    public static void enforceSiteInsight(Context context) {
        access$100(context, context.getPackageName());
    }

    // A deny rule for an address ("*" = all) and, when given, only for one package's traffic.
    private static FirewallRule[] denyRule(String ip, String packageName) {
        Firewall.AddressType[] types = "*".equals(ip)
                ? new Firewall.AddressType[]{Firewall.AddressType.IPV4, Firewall.AddressType.IPV6}
                : new Firewall.AddressType[]{Firewall.AddressType.IPV4};
        FirewallRule[] rules = new FirewallRule[types.length];
        for (int i = 0; i < types.length; i++) {
            FirewallRule rule = new FirewallRule(FirewallRule.RuleType.DENY, types[i]);
            rule.setIpAddress(ip);
            if (packageName != null) {
                rule.setApplication(new AppIdentity(packageName, null));
            }
            rules[i] = rule;
        }
        return rules;
    }

    private static void addFirewallRules(Context context, String name, FirewallRule[] rules) {
        apply(context, name, edm -> {
            edm.getFirewall().addRules(rules);
            edm.getFirewall().enableFirewall(true);
        });
    }

    public static void firewallIP(Context context, String ip) {
        addFirewallRules(context, "firewallIP " + ip, denyRule(ip, null));
    }

    public static void unfirewallIP(Context context, String ip) {
        apply(context, "unfirewallIP " + ip, edm -> edm.getFirewall().removeRules(denyRule(ip, null)));
    }

    public static void denyPackageTraffic(Context context, String packageName) {
        addFirewallRules(context, "denyPackageTraffic " + packageName, denyRule("*", packageName));
    }

    public static void allowPackageTraffic(Context context, String packageName) {
        apply(context, "allowPackageTraffic " + packageName, edm -> edm.getFirewall().removeRules(denyRule("*", packageName)));
    }

    public static void blockAllNetworkWithFirewall(Context context) {
        addFirewallRules(context, "blockAllNetworkWithFirewall", denyRule("*", null));
    }
}
