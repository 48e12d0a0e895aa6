package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.prinevia.zdetection.internal.handlers.EventHandler;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

/**
 * Replies with the line 1 phone number; empty without telephony or without the phone permission.
 */
public class PhoneNumberCommand implements EventHandler {

    @Override
    public ZipsInternal.zips_event_names forEvent() {
        return ZipsInternal.zips_event_names.EVENT_GET_PHONE_NUMBER;
    }

    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent event, String miniTrace) {
        ZLog.i("Running command: Get phone number");
        String phoneNumber = null;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            if (telephonyManager != null) {
                phoneNumber = telephonyManager.getLine1Number();
            }
        } catch (SecurityException e) {
            ZLog.w("PhoneNumber: no phone permission");
        }
        ZipsInternal.zCommandGetPhoneNumber reply = ZipsInternal.zCommandGetPhoneNumber.newBuilder()
                .setPhoneNumber(phoneNumber == null ? "" : phoneNumber)
                .setTimestamp(System.currentTimeMillis()).build();
        Zcloud.notifyZipsCommand(ZipsInternal.zips_command_names.COMMAND_GET_PHONE_NUMBER, ZipsInternal.zIPSCommand.newBuilder()
                .setResponseGetPhoneNumber(reply).build());
    }
}
