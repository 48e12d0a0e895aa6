/*
 * Builds messages with the Zcloud builders and hands them to com.prinevia.zips.Zcloud: a MAM token
 * event, an FCM push token event, or a push-notification command naming a commands URL. The token
 * methods nest their payload in a zGeneralEvent, then in a zEvent whose header pairs GENERIC_EVENT
 * with the matching generic event name, and send that with notifyEventObj. Every method also steps
 * the shared static counters mamOp and pushOp, so their values depend on the order of calls across
 * methods; the counters carry no event data.
 */
package com.prinevia.zdetection.internal;

import android.content.Context;

import com.prinevia.zcloud.common.Zcloud;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

public class BackendNotifier {

    // Counters driving the parity checks below.
    private static int mamOp = 0;
    private static int pushOp = 1;

    /**
     * Prefixes "ZipsHelper: " and passes the varargs on to ZLog.i; since (i & 125) + (i | 125)
     * equals i + 125, mamOp 0 sets pushOp to 125.
     */
    private static void logDebug(String str, Object... objArr) {
        ZLog.i("ZipsHelper: " + str, objArr);
        int i = mamOp;
        int op = (i & 125) + (i | 125);
        pushOp = op % 128;
        int i2 = op % 2;
    }

    /**
     * Sends str as the ADAL token along with the device and MDM ids read through context; the
     * whole event is built before the single notifyEventObj call, so a throw while building sends
     * nothing.
     */
    public static void notifyMamToken(Context context, String str) {
        int op = pushOp + 111;
        mamOp = op % 128;
        int i = op % 2;
        ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Notified backend of new token");
        // The same text goes to ZLog here, after the detection event log entry above.
        logDebug("Notified backend of new token", new Object[0]);
        Zcloud.zEventUpdateMamToken mamToken = Zcloud.zEventUpdateMamToken
                .newBuilder()
                .setAdalToken(str)
                .setDeviceId(ZDetectionInternal.getDeviceId(context))
                .setMdmId(ZDetectionInternal.getMdmId(context))
                .build();
        Zcloud.zGeneralEvent generalEvent = Zcloud.zGeneralEvent.newBuilder().setMamToken(mamToken).build();
        com.prinevia.zips.Zcloud.notifyEventObj(
                Zcloud.zEvent
                        .newBuilder()
                        .setHeader(Zcloud.zEventHeader
                                .newBuilder()
                                .setType(Zcloud.event_type.GENERIC_EVENT)
                                .setGenericEvent(Zcloud.generic_event_names.EVENT_MAM_TOKEN)
                                .build()
                        )
                        .setGeneralEvent(generalEvent)
                        .build());
        int op2 = pushOp + 21;
        mamOp = op2 % 128;
        int i2 = op2 % 2;
    }

    /**
     * Sends commandsUrl with the current time in milliseconds as a COMMAND_PUSH_NOTIFICATION
     * through notifyZipsCommand, with no event header, unlike the token methods.
     */
    public static void notifyCommandFetch(String commandsUrl) {
        int op = mamOp + 87;
        pushOp = op % 128;
        int op2 = op % 2;
        ZLog.i("Alerting zcloud to fetch commands", "url", commandsUrl);
        com.prinevia.zips.Zcloud.notifyZipsCommand(
                ZipsInternal.zips_command_names.COMMAND_PUSH_NOTIFICATION,
                ZipsInternal.zIPSCommand.newBuilder()
                        .setResponsePushNotification(ZipsInternal.zCommandPushNotification.newBuilder()
                                .setCommandsUrl(commandsUrl)
                                .setTimestamp(System.currentTimeMillis())
                                .build()).build());
        int op3 = pushOp + 40 - 1;
        mamOp = op3 % 128;
        if ((op3 % 2 != 0 ? (char) 25 : 'S') != 'S') {
            Object obj = null;
            obj.hashCode();
        }
    }

    public static void notifyPushToken(Context context, String str) {
        int i = mamOp;
        int op = (i & 9) + (i | 9);
        pushOp = op % 128;
        int i2 = op % 2;
        // Logs only to the detection event log, not through logDebug as notifyMamToken does.
        ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Notified backend of FCM token.");
        // The app's package name serves as the bundle id, and the token is tagged
        // ANDROID_PUSH_TOKEN.
        Zcloud.zEventUpdatePushToken pushToken = Zcloud.zEventUpdatePushToken
                .newBuilder()
                .setFcmToken(str)
                .setBundleId(context.getPackageName())
                .setPushTokenType(Zcloud.zEventUpdatePushToken.type.ANDROID_PUSH_TOKEN)
                .build();
        Zcloud.zGeneralEvent generalEvent = Zcloud.zGeneralEvent.newBuilder().setPushToken(pushToken).build();
        com.prinevia.zips.Zcloud.notifyEventObj(
                Zcloud.zEvent
                        .newBuilder()
                        .setHeader(Zcloud.zEventHeader
                                .newBuilder()
                                .setType(Zcloud.event_type.GENERIC_EVENT)
                                .setGenericEvent(Zcloud.generic_event_names.EVENT_PUSH_TOKEN)
                                .build()
                        )
                        .setGeneralEvent(generalEvent)
                        .build());
        int i3 = pushOp;
        // ((i3 | 105) << 1) - (i3 ^ 105) equals i3 + 105, so pushOp 0 sets mamOp to 105.
        int op2 = ((i3 | 105) << 1) - (i3 ^ 105);
        mamOp = op2 % 128;
        int i4 = op2 % 2;
    }
}
