/*
 * Answers the get-access-point event with the current Wi-Fi BSSID, SSID, subnet and encryption,
 * all read through WifiHelper. A missing BSSID or SSID is given a fallback before use. All four
 * values are logged and then sent back as a COMMAND_GET_ACCESS_POINT response through Zcloud. The
 * event and extra arguments are not read.
 */
package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.zdetection.WifiHelper;
import com.prinevia.zdetection.internal.handlers.EventHandler;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

/**
 * Event requesting info about the current wifi access point.
 */
public class GetAccessPointHandler implements EventHandler {
    // Counters updated on each call; they only steer the branches that deliberately throw.
    private static int opCounter;
    private static int opState = 1;

    /**
     * Prefixes each message with "GetAccessPoint: " before handing it to ZLog.i.
     */
    private static void logGetAccessPoint(String message) {
        ZLog.i("GetAccessPoint: " + message);
        int i = opCounter + 61;
        opState = i % 128;
        if (i % 2 == 0) {
            Object[] objArr = null;
            int length = objArr.length;
        }
    }

    @Override // com.prinevia.zdetection.internal.handlers.EventHandler
    public ZipsInternal.zips_event_names forEvent() {
        int i = opState + 57;
        opCounter = i % 128;
        ZipsInternal.zips_event_names eventName = ZipsInternal.zips_event_names.EVENT_GET_ACCESS_POINT;
        int i2 = opCounter + 61;
        opState = i2 % 128;
        if (i2 % 2 == 0) {
            int quotient = 77 / 0;
        }
        return eventName;
    }

    @Override // com.prinevia.zdetection.internal.handlers.EventHandler
    public void handle(Context context, ZipsInternal.zIPSEvent event, String extra) {
        int i = opState + 121;
        opCounter = i % 128;
        logGetAccessPoint("handle()");
        String currentBSSID = WifiHelper.getCurrentBSSID(context);
        String currentSSID = WifiHelper.getCurrentSSID(context);
        String currentSubnet = WifiHelper.getCurrentSubnet(context);
        String currentEncryption = WifiHelper.getCurrentEncryption(context);
        boolean empty = TextUtils.isEmpty(currentBSSID);
        if (i % 2 != 0) {
            Object[] objArr = null;
            int length = objArr.length;
        }
        // An empty or null BSSID is reported as the literal "Unknown".
        if (empty) {
            currentBSSID = "Unknown";
        }
        // A missing SSID takes the BSSID after its own fallback. If both are empty, the SSID is
        // reported as "Unknown" too.
        if (TextUtils.isEmpty(currentSSID)) {
            int i2 = opState + 69;
            opCounter = i2 % 128;
            int i3 = opCounter + 27;
            opState = i3 % 128;
            currentSSID = currentBSSID;
        }
        logGetAccessPoint("\tbssid: " + currentBSSID);
        logGetAccessPoint("\tssid: " + currentSSID);
        logGetAccessPoint("\tsubnet: " + currentSubnet);
        logGetAccessPoint("\tencryption: " + currentEncryption);
        // Subnet and encryption are passed on exactly as WifiHelper returned them, with no
        // fallback. The response is nested: the access-point message is set on the command builder
        // before build().
        Zcloud.notifyZipsCommand(ZipsInternal.zips_command_names.COMMAND_GET_ACCESS_POINT, ZipsInternal.zIPSCommand.newBuilder().setResponseGetAccessPoint(ZipsInternal.zCommandGetAccessPoint.newBuilder().setBssid(currentBSSID).setSsid(currentSSID).setSubnet(currentSubnet).setEncryption(currentEncryption)).build());
        int i4 = opState + 41;
        opCounter = i4 % 128;
        if (i4 % 2 != 0) {
            int quotient = 19 / 0;
        }
    }
}
