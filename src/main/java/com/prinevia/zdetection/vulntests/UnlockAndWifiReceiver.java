/*
 * Responds to unlock and connectivity broadcasts by posting the work through DetectionManager with
 * zero delay, once zdetection has started and the action is non-null. The posted task skips
 * emulators, then runs user-present handling, Wi-Fi/connectivity handling and a phishing database
 * update, in that order. A user-present intent raises a device event, notifies the cloud of
 * screen-on and may schedule a threat query. A connectivity intent updates the cloud connection
 * state and, for Wi-Fi, passes network details to WifiTracker or reports a disconnect.
 */
package com.prinevia.zdetection.vulntests;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.prinevia.zdetection.WifiHelper;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.DetectionManager;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zdeviceevents.ZDeviceEvents;
import com.prinevia.zips.Zcloud;
import com.prinevia.zlog.ZLog;

/**
 * Handles user-present broadcasts and Wi-Fi / connectivity change broadcasts.
 */
public class UnlockAndWifiReceiver extends BroadcastReceiver {

  private void handleWifiStateChange(Context context, Intent intent) {
    if (intent.getAction() == null) {
      // This shouldn't really be possible.
      logInfo("checkWifiStatus: action is null.");
      return;
    }

    // The Wi-Fi radio state change is only logged.
    if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
      logInfo("\tWIFI_STATE_CHANGED_ACTION State: " + intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN));
    } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
      // Pushed for every connectivity change, before the Wi-Fi type check, so non-Wi-Fi changes
      // are reported too.
      Zcloud.setConnectionState(WifiHelper.getConnectionStateType(context), WifiHelper.getCurrentSSID(context), WifiHelper.getCurrentBSSID(context));

      NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
      // Non-Wi-Fi network types end here.
      if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
        if (netInfo.isConnected()) {
          WifiManager wifiMgr = (WifiManager) context.getApplicationContext().
              getSystemService(Context.WIFI_SERVICE);
          if (wifiMgr != null) {
            WifiInfo info = wifiMgr.getConnectionInfo();
            // Without connection info no check runs; the DNS servers come from DHCP info and are
            // converted from their int form by intToIp.
            if (info == null) {
              return;
            }
            WifiTracker.instance.checkWifi2(context, WifiHelper.getCurrentBSSID(context),
                WifiHelper.getCurrentSSID(context),
                WifiHelper.getCurrentGateway(context),
                WifiHelper.intToIp(wifiMgr.getDhcpInfo().dns1),
                WifiHelper.intToIp(wifiMgr.getDhcpInfo().dns2));
          }
        } else {
          // A Wi-Fi network that is no longer connected is reported as a disconnect.
          WifiTracker.instance.onWifiDisconnected(context);
        }
      }
    }
  }

  private void checkUserPresent(Intent intent) {
    if (intent.getAction() == null) {
      return;
    }
    if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
      logInfo("\tcheckUserPresent()");

      ZDeviceEvents.getInstance().submit("com.prinevia.zdetection.user_present");

      try {
        Zcloud.notifyScreenOn();
      } catch (Exception run) {
        logInfo("\tException: " + run);
      }

      // Without a registered push token, each unlock schedules a threat query with zero delay;
      // with one, nothing is scheduled here.
      if (!ZipsStatistics.getBooleanStat("STAT_PUSH_TOKEN_REGISTERED_V2", false)) {
        logInfo("\t\tReading commands URL on user active.");

        DetectionManager.getInstance().scheduleThreatQuery(0);
      }
    }
  }

  /**
   * Extra args are passed through to ZLog.i for formatting.
   */
  private static void logInfo(String msg, Object... args) {
    ZLog.i("UnlockAndWifiReceiver: " + msg, args);
  }

  @Override public void onReceive(final Context context, final Intent intent) {
    logInfo("onReceive: intent=" + intent + " hashCode=" + hashCode());
    if (intent.getAction() == null) {
      logInfo("Intent action is null, ignoring");
      return;
    }
    if (!ZDetectionInternal.hasZDetectionStarted()) {
      logInfo("UnlockAndWifiReceiver received intent but zdetection not yet started, ignoring");
      return;
    }
    // Work is handed to DetectionManager rather than run inline; the runnable captures context and
    // intent.
    DetectionManager.getInstance().postDelayed(new Runnable() {
      @Override public void run() {
        if (ZDetection.isEmulator(context)) {
          logInfo("Device is emulator, ignoring", new Object[0]);
          return;
        }
        logInfo("check start.", new Object[0]);
        // Both handlers see every intent and each filters on its own action. An exception in
        // either skips updatePhishingDB and is swallowed, and "check exit." is still logged.
        try {
          checkUserPresent(intent);
          handleWifiStateChange(context, intent);

          Zcloud.updatePhishingDB();
        } catch (Exception ex) {
          // errors are ignored
        }
        logInfo("check exit.", new Object[0]);
      }
    }, 0);
  }
}
