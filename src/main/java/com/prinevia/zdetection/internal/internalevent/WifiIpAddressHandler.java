/*
 * Answers the get-Wi-Fi-IP event by reading the IP address of the current Wi-Fi connection and
 * sending it with a timestamp under COMMAND_GET_WIFI_IP_ADDRESS through Zcloud.notifyZipsCommand.
 * The address stays 0 when no WifiManager is returned or Wi-Fi is turned off, and a reply carrying
 * 0 is still built and sent.
 */
package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.prinevia.zdetection.internal.handlers.EventHandler;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

public class WifiIpAddressHandler implements EventHandler {
    @Override
    public ZipsInternal.zips_event_names forEvent() {
        return ZipsInternal.zips_event_names.EVENT_GET_WIFI_IP_ADDRESS;
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public void handle(Context context, ZipsInternal.zIPSEvent event, String session_token) throws Exception {
        ZLog.i("Running command: Get wifi ip Address");
        int ipAddress = 0;
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            // getIpAddress returns the IPv4 address packed into an int. It is logged and sent as
            // that raw int, without conversion to dotted form.
            ipAddress = wifiManager.getConnectionInfo().getIpAddress();

        }
        ZLog.i("Running command: wifi ip address=" + ipAddress);
        ZipsInternal.zCommandGetWifiIPAddress.Builder zCommandGetWifiIPAddress = ZipsInternal.zCommandGetWifiIPAddress.newBuilder()
                .setIpAddress(ipAddress)
                .setTimestamp(System.currentTimeMillis());

        Zcloud.notifyZipsCommand(ZipsInternal.zips_command_names.COMMAND_GET_WIFI_IP_ADDRESS, ZipsInternal.zIPSCommand.newBuilder()
                .setResponseGetWifiIPAddress(zCommandGetWifiIPAddress.build()).build());

    }

    /**
     * Repeats the lookup from handle without sending anything, and returns 0 under the same
     * conditions.
     */
    public int getWifiIpAddress(Context context) {
        int ipAddress = 0;
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            ipAddress = wifiManager.getConnectionInfo().getIpAddress();
            return ipAddress;
        }
        return ipAddress;
    }

}
