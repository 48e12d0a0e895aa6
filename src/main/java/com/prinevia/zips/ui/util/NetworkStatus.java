/*
 * Gives the current Wi-Fi BSSID, own IP or SSID as display text. When a value is missing or is a
 * known placeholder, it shows a connectivity status message in its place. That status comes from
 * ConnectivityManager.getNetworkInfo, asked for the Wi-Fi and the mobile network types, and both
 * network checks return false on any exception.
 */
package com.prinevia.zips.ui.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.prinevia.zdetection.WifiHelper;
import com.prinevia.zips.base.ActivityUtils;

import gov.nyc.zips.R;

public class NetworkStatus {
    public static String getBssidOrStatus() {
        String bssid = WifiHelper.getCurrentBSSID(ActivityUtils.getAppContext());
        return TextUtils.isEmpty(bssid) ? getConnectionStatusText() : bssid;
    }

    public static String getIpOrStatus() {
        String ip = WifiHelper.getOwnIP(ActivityUtils.getAppContext());
        return TextUtils.isEmpty(ip) || TextUtils.equals("0.0.0.0", ip) ? getConnectionStatusText() : ip;
    }

    /**
     * Wi-Fi connected, yet the value was still missing, gives the unknown text.
     */
    public static String getConnectionStatusText() {
        // Mobile data only means there is no Wi-Fi; neither means no connectivity at all.
        int statusResId = isWifiConnected()
                ? R.string.unknown : isMobileConnected()
                ? R.string.no_wifi_connection : R.string.no_connectivity;
        return ActivityUtils.getAppContext().getString(statusResId);
    }

    public static String getSsidOrStatus() {
        String ssid = WifiHelper.getCurrentSSID(ActivityUtils.getAppContext());
        // Surrounding quotes are removed before the placeholder checks. For example, "\"Home\""
        // becomes Home, while "<unknown ssid>" and "0x" fall back to the status text.
        ssid = !TextUtils.isEmpty(ssid) ? ssid.replace("\"", "") : ssid;
        return TextUtils.isEmpty(ssid) || TextUtils.equals("<unknown ssid>", ssid) || TextUtils.equals("0x", ssid) ? getConnectionStatusText() : ssid;
    }

    public static boolean isMobileConnected() {
        boolean result = false;
        try {
            ConnectivityManager connManager = (ConnectivityManager) ActivityUtils.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // getNetworkInfo returns null for a network type the device lacks. The
            // NullPointerException that follows is caught, so a device without a mobile radio
            // reports false.
            result = info.isConnectedOrConnecting();
        } catch (Exception e) {
        }
        return result;
    }

    public static boolean isAnyConnected() {
        return isWifiConnected() || isMobileConnected();
    }

    public static boolean isWifiConnected() {
        boolean result;
        try {
            ConnectivityManager connManager = (ConnectivityManager) ActivityUtils.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // isConnectedOrConnecting also counts a connection still being set up, so a Wi-Fi link
            // that is coming up shows the unknown text and not a no-Wi-Fi message.
            result = info.isConnectedOrConnecting();
        } catch (Exception e) {
            result = false;
            String dbg = "\tException: " + e;
        }
        return result;
    }
}
