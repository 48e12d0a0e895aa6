/*
 * Answers the list-access-points event by collecting the latest Wi-Fi scan results into an
 * AccessPointList and marking the entry whose BSSID matches the current connection. The list is
 * sent under COMMAND_LIST_ACCESSPOINTS through Zcloud.notifyZipsCommand. buildAccessPointList does
 * this work and is static, so it can run without a handler instance. An exception while reading
 * the connection, or any Throwable while reading the scan results, is swallowed, which gives a
 * shorter or empty list instead of an error.
 */
package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.prinevia.zdetection.internal.handlers.EventHandler;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

public class WifiAccessPointsHandler implements EventHandler {
    @Override
    public ZipsInternal.zips_event_names forEvent() {
        return ZipsInternal.zips_event_names.EVENT_LIST_ACCESSPOINTS;
    }

    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent event, String session_token) throws IOException, JSONException {
        ZipsInternal.zEventListWifiAccessPoints wifiAccessPoint = event.getActionListWifiAccessPoints();
        // The event's timestamp is only logged. The reply carries its own timestamp, which
        // buildAccessPointList sets.
        ZLog.i("Running command: List Wifi Accesspoints", "timestamp", new Date(wifiAccessPoint.getTimestamp()));

        ZipsInternal.zCommandListWifiAccessPoints commandListWifiAccessPoints = buildAccessPointList(context);

        Zcloud.notifyZipsCommand(ZipsInternal.zips_command_names.COMMAND_LIST_ACCESSPOINTS, ZipsInternal.zIPSCommand.newBuilder()
                .setResponseListWifiAccessPoints(commandListWifiAccessPoints)
                .build());

    }

    @SuppressWarnings("ConstantConditions")
    public static ZipsInternal.zCommandListWifiAccessPoints buildAccessPointList(Context context) throws JSONException, IOException {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Stays empty if the connection lookup throws. getBSSID can also give null, and
        // equalsIgnoreCase with either "" or null is false for a non-empty BSSID, so in those
        // cases no scanned entry is marked as connected.
        String connectedBssid = "";
        try {
            connectedBssid = wifiManager.getConnectionInfo().getBSSID();
        } catch (Exception ignore) {
        }

        // Copying into a new list means that when getScanResults fails, the list stays empty and
        // the loop adds nothing.
        List<ScanResult> scanResult = new ArrayList<ScanResult>();

        try {
            scanResult.addAll(wifiManager.getScanResults());
        } catch (Throwable e) {
            ZLog.i("ListAccessPoints: " + e);
        }

        ZipsInternal.AccessPointList.Builder apListBuilder = ZipsInternal.AccessPointList.newBuilder();

        for (final ScanResult result : scanResult) {
            ZipsInternal.AccessPointList.AccessPoint.Builder accessPoint = ZipsInternal.AccessPointList.AccessPoint.newBuilder();
            accessPoint.setBssid(result.BSSID);
            accessPoint.setCapabilities(result.capabilities);
            accessPoint.setFrequency(result.frequency);
            accessPoint.setLevel(result.level);
            accessPoint.setSsid(result.SSID);
            accessPoint.setIsConnected(result.BSSID.equalsIgnoreCase(connectedBssid));

            apListBuilder.addAccesspoints(accessPoint.build());
        }

        // when connected to a wifi with a hidden ssid, add the connected access point as well
        try {
            // The appended entry has no scan data, so its capabilities field is empty and its
            // frequency and level are 0. If the same BSSID was also scanned, it appears twice:
            // once from the loop and once here.
            if (wifiManager.getConnectionInfo().getHiddenSSID()) {
                ZipsInternal.AccessPointList.AccessPoint.Builder accessPoint = ZipsInternal.AccessPointList.AccessPoint.newBuilder();
                accessPoint.setBssid(wifiManager.getConnectionInfo().getBSSID());
                accessPoint.setCapabilities("");
                accessPoint.setFrequency(0);
                accessPoint.setLevel(0);
                accessPoint.setSsid(wifiManager.getConnectionInfo().getSSID());
                accessPoint.setIsConnected(true);

                apListBuilder.addAccesspoints(accessPoint.build());
            }
        } catch (Exception ignore) {
        }

        ZipsInternal.zCommandListWifiAccessPoints.Builder commandListWifiAccessPoints = ZipsInternal.zCommandListWifiAccessPoints.newBuilder();
        commandListWifiAccessPoints.setTimestamp(System.currentTimeMillis());
        commandListWifiAccessPoints.setAplist(apListBuilder.build());
        return commandListWifiAccessPoints.build();
    }

}
