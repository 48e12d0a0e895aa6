/*
 * Handles actions from the unsecured Wi-Fi notification on an IntentService worker thread. Any of
 * PROTECT_ONCE, PROTECT_ALWAYS, ENABLE, IGNORE or TRUST cancels that notification. If Wi-Fi is
 * connected and the action is not IGNORE or TRUST, it then starts or reuses the local VPN to
 * tunnel traffic. Finally it records the choice against a BSSID. An ENABLE_PHISHING extra instead
 * reapplies the VPN policy.
 */
package com.prinevia.zips;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.prinevia.zdetection.WifiHelper;
import com.prinevia.zdetection.service.ZVpnService;
import com.prinevia.zdetection.utils.VpnUtil;
import com.prinevia.zdetection.utils.ZipsStatistics;

import gov.nyc.zips.R;

public class VpnNotificationService extends IntentService {
    public VpnNotificationService() {
        super("VpnNotificationService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        String message = "onReceive: " + intent;
        Context appContext = getApplicationContext();

        if (intent.hasExtra("PROTECT_ONCE") || intent.hasExtra("PROTECT_ALWAYS") || intent.hasExtra("ENABLE")
                || intent.hasExtra("IGNORE") || intent.hasExtra("TRUST")) {
            ZipsApp.getInstance().cancelNotification(R.string.unsecured_wifi_network);

            if (WifiHelper.isWifiConnected(ZipsApp.getInstance().getApplicationContext())
                    && !intent.hasExtra("IGNORE") && !intent.hasExtra("TRUST")) {
                // If the VPN is not running, it is enabled with a permission request. The
                // justification intent is passed only while the STAT_VPN_JUSTIFICATION_SHOWN stat
                // is false, and null after that.
                if (!ZVpnService.isRunning()) {
                    ZVpnService.enableLocalVpnAndAskPermission(appContext, service -> service.enableTunnelUnsecureTraffic(""), ZipsStatistics.getBooleanStat("STAT_VPN_JUSTIFICATION_SHOWN", false) ? null : ZipsApp.getInstance().getJustificationIntent());
                } else {
                    ZVpnService.runOnVpnService(appContext, service -> service.enableTunnelUnsecureTraffic(""));
                }
            }

            String bssid;

            // An ID extra takes precedence over the currently connected BSSID, so the choice can
            // apply to a network other than the current one.
            if (intent.hasExtra("ID")) {
                bssid = intent.getStringExtra("ID");
            } else {
                bssid = WifiHelper.getCurrentBSSID(appContext);
            }
        
            // Extras are checked in this order, so an intent carrying several of them applies only
            // the first match; for example, PROTECT_ALWAYS wins over TRUST.
            if (intent.hasExtra("PROTECT_ALWAYS")) {
                // PROTECT_ALWAYS marks the network untrusted and suppresses future alerts.
                // PROTECT_ONCE also marks it untrusted but keeps alerts on.
                WifiHelper.setNetworkTrusted(appContext, bssid, false);
                WifiHelper.setNetworkSuppressAlerts(appContext, bssid, true);
            } else if (intent.hasExtra("PROTECT_ONCE")) {
                WifiHelper.setNetworkTrusted(appContext, bssid, false);
                WifiHelper.setNetworkSuppressAlerts(appContext, bssid, false);
            } else if (intent.hasExtra("ENABLE")) {
                ZipsStatistics.setBooleanStat("USER_VPN_TUNNEL_STATE", true);
            } else if (intent.hasExtra("IGNORE")) {
            } else if (intent.hasExtra("TRUST")) {
                // Trusting a network also stops the VPN if it is running.
                WifiHelper.setNetworkTrusted(appContext, bssid, true);
                ZVpnService.stopVpnIfRunning(appContext);
            }
        } else if (intent.hasExtra("ENABLE_PHISHING")) {
            // Reached only when none of the five notification extras is present.
            VpnUtil.applyPolicy(appContext);
        }
    }
}
