/*
 * Applies the server's login response. handle stores the auth token and dynamic threat URLs in
 * DetectionManager, records the local phishing classifier flag as a statistic and logs it, saves
 * the phishing database and commands URLs through ZDetectionUrls, and adds every service URL in
 * the response to the VPN whitelist. forCommand returns COMMAND_LOGIN_RESPONSE on both of its
 * branches. The static counters flow and op are stepped on each call and hold no login data.
 */
package com.prinevia.zdetection.internal.commands;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.zcloud.common.Zcloud;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.internal.DetectionManager;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.handlers.GeneralCommandHandler;
import com.prinevia.zdetection.utils.ZDetectionUrls;
import com.prinevia.zdetection.utils.ZVpnSettings;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zlog.ZLog;

public class LoginResponseCommand implements GeneralCommandHandler {
    // Counters driving the parity checks below.
    private static int flow = 0;
    private static int op = 1;

    @Override
    public Zcloud.generic_command_names forCommand() {
        Zcloud.generic_command_names commandName;
        int a2 = flow + 21;
        op = a2 % 128;
        int i = a2 % 2;
        if ((i == 0 ? 'R' : '"') != 'R') {
            commandName = Zcloud.generic_command_names.COMMAND_LOGIN_RESPONSE;
        } else {
            commandName = Zcloud.generic_command_names.COMMAND_LOGIN_RESPONSE;
            Object[] array = null;
            int length = array.length;
        }
        int a3 = op + 71;
        flow = a3 % 128;
        int a4 = a3 % 2;
        if ((a4 != 0 ? '$' : 'Z') == '$') {
            Object obj2 = null;
            obj2.hashCode();
        }
        return commandName;
    }

    @Override
    public void handle(Context context, Zcloud.zGeneralCommand command, String str) {
        Zcloud.zCommandLoginResponse login = command.getLogin();
        ZLog.i("Running command: handle login response");
        // The token is saved first, so it stays stored even if a later step in this method throws.
        DetectionManager.getInstance().saveAuthToken(context, login.getAuthToken());
        DetectionManager.getInstance().setThreatUrls(login.getDynamicThreatUrlsList());
        ZipsStatistics.setBooleanStat("STAT_PHISHING_LOCAL_CLASSIFIER_DETECTION", login.getPhishingLocalClassifierDetection());
        ZDetectionInternal.getDebugLogger().logEvent(ZLogLevel.DEBUG, "Received Login Response: local classifier detection: " + login.getPhishingLocalClassifierDetection());
        // TextUtils.isEmpty is true for null or "", so an absent phishing URL keeps the previously
        // set PHISHING_DB_URL; COMMANDS_URL below is written unconditionally, even when empty.
        if (!TextUtils.isEmpty(login.getPhishingDbUrl())) {
            ZLog.i("LoginResponse", "\tPhishingDbUrl: " + login.getPhishingDbUrl());
            ZDetectionUrls.setUrl("PHISHING_DB_URL", login.getPhishingDbUrl());
            int a2 = op + 75;
            flow = a2 % 128;
            int parity = a2 % 2;
        }
        ZDetectionUrls.setUrl("COMMANDS_URL", login.getCommandsUrl());
        // Eleven URLs from the response go to the whitelist as read, with no emptiness check,
        // including the phishing URL that the guard above may have skipped.
        ZVpnSettings.addWhitelistedPrineviaUrl(login.getCommandsUrl());
        ZVpnSettings.addWhitelistedPrineviaUrl(login.getDangerZonePrefixUrl());
        ZVpnSettings.addWhitelistedPrineviaUrl(login.getDistributionManifestUrl());
        ZVpnSettings.addWhitelistedPrineviaUrl(login.getGlobalManifestUrl());
        ZVpnSettings.addWhitelistedPrineviaUrl(login.getMalwareFilterScanUrl());
        ZVpnSettings.addWhitelistedPrineviaUrl(login.getMalwareScanUrl());
        ZVpnSettings.addWhitelistedPrineviaUrl(login.getPhishingDbUrl());
        ZVpnSettings.addWhitelistedPrineviaUrl(login.getSiteInsightPrefixUrl());
        ZVpnSettings.addWhitelistedPrineviaUrl(login.getSslDowngradeCheckUrl());
        ZVpnSettings.addWhitelistedPrineviaUrl(login.getTenantManifestUrl());
        ZVpnSettings.addWhitelistedPrineviaUrl(login.getZmdmAppsServer());
    }
}
