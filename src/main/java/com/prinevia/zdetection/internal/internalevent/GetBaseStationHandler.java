package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.prinevia.zdetection.internal.handlers.EventHandler;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

/**
 * Replies with the mobile network the device is registered on (MCC+MNC and operator name); empty
 * without telephony.
 */
public class GetBaseStationHandler implements EventHandler {

    @Override
    public ZipsInternal.zips_event_names forEvent() {
        return ZipsInternal.zips_event_names.EVENT_GET_BASE_STATION;
    }

    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent event, String miniTrace) {
        ZLog.i("Running command: Get base station");
        String operator = "";
        String operatorName = "";
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            operator = String.valueOf(telephonyManager.getNetworkOperator());
            operatorName = String.valueOf(telephonyManager.getNetworkOperatorName());
        }
        ZipsInternal.zCommandGetBaseStation baseStation = ZipsInternal.zCommandGetBaseStation.newBuilder()
                .setNetworkOperator(operator)
                .setNetworkOperatorName(operatorName)
                .setTimestamp(System.currentTimeMillis()).build();
        Zcloud.notifyZipsCommand(ZipsInternal.zips_command_names.COMMAND_GET_BASE_STATION, ZipsInternal.zIPSCommand.newBuilder()
                .setResponseGetBaseStation(baseStation).build());
    }
}
