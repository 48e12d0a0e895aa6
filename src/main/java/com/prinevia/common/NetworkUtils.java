package com.prinevia.common;

import android.content.Context;

import com.prinevia.zdetection.WifiHelper;

/**
 * Network facts recorded with a threat; they come from {@link WifiHelper}.
 */
public class NetworkUtils {

    public static CharSequence getSsid(Context context) {
        return WifiHelper.getCurrentSSID(context);
    }

    public static CharSequence getBssid(Context context) {
        return WifiHelper.getCurrentBSSID(context);
    }

    public static CharSequence getIpAddress(Context context) {
        return WifiHelper.getOwnIP(context);
    }

    /**
     * @return the cached host name of the peer, or "" while it is being resolved
     */
    public static String getHostName(String ipAddress, String macAddress) {
        return WifiHelper.getHostName(ipAddress, macAddress);
    }
}
