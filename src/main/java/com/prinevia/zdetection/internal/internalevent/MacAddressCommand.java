package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.prinevia.zdetection.internal.handlers.EventHandler;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

/**
 * Replies with the Wi-Fi MAC address the system reports (empty without the Wi-Fi service).
 */
public class MacAddressCommand implements EventHandler {

    @Override
    public ZipsInternal.zips_event_names forEvent() {
        return ZipsInternal.zips_event_names.EVENT_GET_MAC_ADDRESS;
    }

    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent event, String miniTrace) {
        String macAddress = "";
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && wifiManager.getConnectionInfo() != null) {
            macAddress = String.valueOf(wifiManager.getConnectionInfo().getMacAddress());
        }
        ZLog.i("Running command: Get mac address=" + macAddress);
        ZipsInternal.zCommandGetMacAddress reply = ZipsInternal.zCommandGetMacAddress.newBuilder()
                .setMacAddress(macAddress)
                .setTimestamp(System.currentTimeMillis()).build();
        Zcloud.notifyZipsCommand(ZipsInternal.zips_command_names.COMMAND_GET_MAC_ADDRESS, ZipsInternal.zIPSCommand.newBuilder()
                .setResponseGetMacAddress(reply).build());
    }
}
