/*
 * Applies a phishing-policy command from the server. handle turns the policy message into boolean
 * stats in ZipsStatistics, works out whether the phishing feature is on, and records when the
 * policy arrived. It may then ask for the local VPN permission, and it finally calls
 * VpnUtil.applyPolicy. Each stored flag is read back from ZipsStatistics for the log, so the log
 * shows what was saved rather than the message fields.
 */
package com.prinevia.zdetection.internal.zipscmd;

import android.content.Context;

import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.handlers.CommandHandler;
import com.prinevia.zdetection.utils.VpnUtil;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

public class PhishingPolicyHandler implements CommandHandler {
    // Rolling counters; their parity selects a branch in several methods.
    private static int primaryCounter;
    private static int secondaryCounter = 1;

    /**
     * Logs at info level with a fixed prefix shared by every line from this handler.
     */
    private static void logPolicy(String msg) {
        ZLog.i("UpdatePhishingPolicy: " + msg);
        int i = secondaryCounter + 125;
        primaryCounter = i % 128;
    }

    /**
     * Returns the phishing-policy command name that this handler is tied to.
     */
    @Override
    public ZipsZcloud.zips_command_names forCommand() {
        int i = secondaryCounter + 59;
        primaryCounter = i % 128;
        ZipsZcloud.zips_command_names commandName = ZipsZcloud.zips_command_names.COMMAND_UPDATE_PHISHING_POLICY;
        int i2 = primaryCounter + 13;
        secondaryCounter = i2 % 128;
        if (i2 % 2 != 0) {
            return commandName;
        }
        int length = ((Object[]) null).length;
        return commandName;
    }

    @Override
    public void handle(Context context, ZipsZcloud.zIPSCommand cmd, String s) throws Exception {
        int i;
        ZipsZcloud.UpdatePhishingPolicy phishingPolicy = cmd.getUpdatePhishingPolicy();
        // Only the BLOCK action sets this, so any other action value stores false.
        boolean block = false;
        if (phishingPolicy.getPhishingDetectionAction() == ZipsZcloud.UpdatePhishingPolicy.PhishingDetectionAction.BLOCK) {
            i = primaryCounter + 105;
            secondaryCounter = i % 128;
            block = true;
        }
        ZipsStatistics.setBooleanStat("STAT_PHISHING_ACTION_BLOCK", block);
        ZipsStatistics.setBooleanStat("STAT_PHISHING_URL_SHARING", phishingPolicy.getUrlSharing());
        ZipsStatistics.setBooleanStat("STAT_PHISHING_LOCAL_VPN", phishingPolicy.getLocalVpn());
        ZipsStatistics.setBooleanStat("STAT_PHISHING_LOCAL_VPN_USER_CONTROL", phishingPolicy.getAllowEndUserControl());
        ZipsStatistics.setBooleanStat("STAT_PHISHING_REMOTE_INSPECTION", phishingPolicy.getRemoteContentInspection());
        // The feature counts as enabled when the local VPN is on or end-user control is allowed,
        // and is off only when both are false. For example, localVpn=false with
        // allowEndUserControl=true gives true.
        boolean featureEnabled;
        // Tracing the tests: localVpn false yields 27, which is not 64, and user control false
        // yields 98, which is not 18. Both tests therefore pass only when both flags are false.
        if ((!phishingPolicy.getLocalVpn() ? 27 : 64) != 64
                && (phishingPolicy.getAllowEndUserControl() ? 18 : 98) != 18) {
            i = primaryCounter + 55;
            secondaryCounter = i % 128;
            featureEnabled = false;
        } else {
            i = secondaryCounter + 117;
            primaryCounter = i % 128;
            featureEnabled = true;
        }
        ZipsStatistics.setBooleanStat("STAT_PHISHING_FEATURE_ENABLED", featureEnabled);
        // Reads each stat back with a default of false for the log lines.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("ZipsStatistics.STAT_PHISHING_ACTION_BLOCK: ");
        stringBuilder.append(ZipsStatistics.getBooleanStat("STAT_PHISHING_ACTION_BLOCK", false));
        logPolicy(stringBuilder.toString());
        stringBuilder = new StringBuilder();
        stringBuilder.append("ZipsStatistics.STAT_PHISHING_URL_SHARING: ");
        stringBuilder.append(ZipsStatistics.getBooleanStat("STAT_PHISHING_URL_SHARING", false));
        logPolicy(stringBuilder.toString());
        stringBuilder = new StringBuilder();
        stringBuilder.append("ZipsStatistics.STAT_PHISHING_LOCAL_VPN: ");
        stringBuilder.append(ZipsStatistics.getBooleanStat("STAT_PHISHING_LOCAL_VPN", false));
        logPolicy(stringBuilder.toString());
        stringBuilder = new StringBuilder();
        stringBuilder.append("ZipsStatistics.STAT_PHISHING_LOCAL_VPN_USER_CONTROL: ");
        stringBuilder.append(ZipsStatistics.getBooleanStat("STAT_PHISHING_LOCAL_VPN_USER_CONTROL", false));
        logPolicy(stringBuilder.toString());
        stringBuilder = new StringBuilder();
        stringBuilder.append("ZipsStatistics.STAT_PHISHING_REMOTE_INSPECTION: ");
        stringBuilder.append(ZipsStatistics.getBooleanStat("STAT_PHISHING_REMOTE_INSPECTION", false));
        logPolicy(stringBuilder.toString());
        stringBuilder = new StringBuilder();
        stringBuilder.append("ZipsStatistics.STAT_PHISHING_FEATURE_ENABLED: ");
        stringBuilder.append(ZipsStatistics.getBooleanStat("STAT_PHISHING_FEATURE_ENABLED", false));
        logPolicy(stringBuilder.toString());
        // When users may not control the VPN, the user-enabled flag is forced to true. When they
        // may, it keeps its prior value.
        if (!phishingPolicy.getAllowEndUserControl()) {
            i = primaryCounter + 75;
            secondaryCounter = i % 128;
            ZipsStatistics.setBooleanStat("STAT_VPN_USER_ENABLED", true);
        }
        // Records the time the policy arrived, in epoch milliseconds.
        ZipsStatistics.setStat("STAT_PHISHING_DOWNLOAD_DATE", System.currentTimeMillis());
        // Checks the stored stat, not the local variable, before asking for the local VPN
        // permission.
        if ((ZipsStatistics.getBooleanStat("STAT_PHISHING_FEATURE_ENABLED", false) ? 77 : 29) == 77) {
            i = primaryCounter + 37;
            secondaryCounter = i % 128;
            if (i % 2 != 0) {
                ZDetectionInternal.notifyPermissionsRequired("prinevia.mock.permission.localvpn");
            } else {
                String[] strArr = new String[0];
                strArr[1] = "prinevia.mock.permission.localvpn";
                ZDetectionInternal.notifyPermissionsRequired(strArr);
            }
        }
        StringBuilder stringBuilder2 = new StringBuilder();
        stringBuilder2.append("Received Phishing Policy Update: vpn: ");
        stringBuilder2.append(phishingPolicy.getLocalVpn());
        stringBuilder2.append("  user control: ");
        stringBuilder2.append(phishingPolicy.getAllowEndUserControl());
        stringBuilder2.append(" share: ");
        stringBuilder2.append(phishingPolicy.getUrlSharing());
        stringBuilder2.append(" remote inspection: ");
        stringBuilder2.append(phishingPolicy.getRemoteContentInspection());
        stringBuilder2.append(" block: ");
        stringBuilder2.append(phishingPolicy.getPhishingDetectionAction());
        // Reports the user-enabled flag as it stands after the forced update above.
        stringBuilder2.append(" user enabled vpn: ");
        stringBuilder2.append(ZipsStatistics.getBooleanStat("STAT_VPN_USER_ENABLED", false));
        ZDetectionInternal.getDebugLogger().logEvent(ZLogLevel.DEBUG, stringBuilder2.toString());
        logPolicy("Apply Phishing Policy");
        // Runs last, after every stat for this policy has been stored.
        VpnUtil.applyPolicy(context);
        i = secondaryCounter + 101;
        primaryCounter = i % 128;
        if (i % 2 != 0) {
            i = 63 / 0;
        }
    }
}
