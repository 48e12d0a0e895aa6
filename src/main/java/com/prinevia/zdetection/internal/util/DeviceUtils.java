package com.prinevia.zdetection.internal.util;

import android.content.Context;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Facts about the device recorded with a threat.
 */
public class DeviceUtils {

    /**
     * @return the MAC address of the Wi-Fi interface (wlan0), or "" when it cannot be read
     */
    public static CharSequence getMacAddress(Context context) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] address = networkInterface.getHardwareAddress();
                if ("wlan0".equalsIgnoreCase(networkInterface.getName()) && address != null) {
                    StringBuilder mac = new StringBuilder();
                    for (byte b : address) {
                        mac.append(mac.length() > 0 ? ":" : "").append(String.format("%02x", b));
                    }
                    return mac.toString();
                }
            }
        } catch (Exception e) {
            // no readable interface
        }
        return "";
    }
}
