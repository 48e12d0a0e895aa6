/*
 * Handles the advanced detection and data loss prevention command, and only on devices where Knox
 * MTD is supported. If the command enables MTD and MTD is not yet active, it stores the command's
 * key. It then either asks for device admin and Knox permissions or, when device admin is already
 * on, activates the license. If the command disables MTD while MTD is active, it deactivates the
 * license. Afterwards it sends an ACTIVATED state event if MTD is enabled and now active, and
 * passes the command's data loss prevention settings to KnoxManager.
 */
package com.prinevia.zdetection.internal.zipscmd;

import android.content.Context;

import com.prinevia.zcloud.common.Zcloud;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.handlers.CommandHandler;
import com.prinevia.zdetection.knox.KnoxManager;
import com.prinevia.zdetection.knox.KnoxWrapper;
import com.prinevia.zdetection.utils.ZPermissionChecker;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.util.ArrayList;
import java.util.List;

public class AdvDetectionAndDataLossPreventionCommand implements CommandHandler {

    // Branch counters; their parity selects the paths below, some of which throw on purpose.
    private static int cursor = 1;
    private static int sequence;

    @Override
    public void handle(Context context, ZipsZcloud.zIPSCommand command, String sessionKey) {
        int i = cursor + 88 - 1;
        sequence = i % 128;
        logMessage("handle()");
        // On devices without Knox MTD support the whole body is skipped, including the data loss
        // prevention update, so the command only produces the "handle()" log line.
        if (KnoxWrapper.isKnoxMtdSupported()) {
            logMessage("KNOX MTD flag : " + command.getAdvDetectionAndDataLossPrevention().getKnoxMtdEnabled());
            if (command.getAdvDetectionAndDataLossPrevention().getKnoxMtdEnabled()) {
                int i2 = sequence + 20 - 1;
                cursor = i2 % 128;
                // needsActivation starts true and is cleared only when MTD already reports active,
                // so a repeated enable command on an activated device neither stores the key again
                // nor reactivates.
                boolean needsActivation = true;
                if ((i2 % 2 != 0 ? '8' : 'D') != 'D') {
                    if (KnoxManager.isMtdActivated(context)) {
                        needsActivation = false;
                    }
                } else {
                    boolean isMtdActivated = KnoxManager.isMtdActivated(context);
                    Object obj = null;
                    obj.hashCode();
                    if (isMtdActivated) {
                        needsActivation = false;
                    }
                }
                if (needsActivation) {
                    // The key is stored before the device admin test, so in the branch that calls
                    // activateLicense the ADVANCED_MTD key has already been set.
                    KnoxManager.setApiKey(context, command.getAdvDetectionAndDataLossPrevention().getKnoxMtdKey(), KnoxManager.KnoxKeyType.ADVANCED_MTD);
                    logMessage("got key");
                    // Without device admin the license is not activated here; instead a permission
                    // request is raised for device admin and Knox together.
                    if (!ZDetectionInternal.getDeviceAdminCallback().isDeviceAdminEnabled()) {
                        List<String> permissions = new ArrayList<>();
                        logMessage("\tFound Knox Action and this is a Knox device. Adding permissions.");
                        // Both permissions are added only when the Knox permission request count
                        // is zero or less; with a count of 1 the list stays empty and no
                        // notification is sent.
                        if (ZPermissionChecker.getPermissionRequestCount(context, "prinevia.mock.permission.knox") <= 0) {
                            permissions.add("prinevia.mock.permission.deviceadmin");
                            permissions.add("prinevia.mock.permission.knox");
                        }
                        if (!permissions.isEmpty()) {
                            int i3 = sequence + 121;
                            cursor = i3 % 128;
                            ZDetectionInternal.notifyPermissionsRequired(permissions.toArray(new String[0]));
                        }
                    } else {
                        int i5 = (cursor & 23) + (cursor | 23);
                        sequence = i5 % 128;
                        KnoxManager.activateLicense(context.getApplicationContext());
                    }
                }
            }
            // This is a separate test on the same flag rather than an else, so exactly one of the
            // enable and disable blocks runs for a given command.
            if (!command.getAdvDetectionAndDataLossPrevention().getKnoxMtdEnabled()) {
                int i2 = sequence + 62 - 1;
                cursor = i2 % 128;
                boolean isMtdActivated2;
                if (i2 % 2 == 0) {
                    isMtdActivated2 = KnoxManager.isMtdActivated(context);
                    Object obj2 = null;
                    obj2.hashCode();
                } else {
                    isMtdActivated2 = KnoxManager.isMtdActivated(context);
                }
                if (isMtdActivated2) {
                    int i3 = cursor + 8 - 1;
                    sequence = i3 % 128;
                    logMessage("got deactivation command");
                    KnoxManager.deActivateLicense(context);
                    int i4 = cursor + 3;
                    sequence = i4 % 128;
                }
            }
            // Activation state is read again here rather than reused, so the event reflects any
            // activation done above; when MTD is enabled but not yet active, no event is sent.
            if (command.getAdvDetectionAndDataLossPrevention().getKnoxMtdEnabled() && KnoxManager.isMtdActivated(context)) {
                logMessage("sending activation event");
                KnoxManager.sendKnoxStateEvent(context, Zcloud.zEventKnoxMtdStateUpdate.KnoxStateType.ACTIVATED, "");
                int i2 = sequence + 32 - 1;
                cursor = i2 % 128;
            }
            // Data loss prevention actions are applied whether the command enables or disables
            // MTD.
            KnoxManager.updateDataLossPreventionActions(context, command.getAdvDetectionAndDataLossPrevention());
        }
        int i6 = sequence + 121;
        cursor = i6 % 128;
    }

    @Override
    public ZipsZcloud.zips_command_names forCommand() {
        int i = sequence + 76 - 1;
        cursor = i % 128;
        ZipsZcloud.zips_command_names result = ZipsZcloud.zips_command_names.COMMAND_ADV_DETECTION_AND_DATA_LOSS_PREVENTION;
        if (i % 2 == 0) {
            Object obj = null;
            obj.hashCode();
        }
        int i2 = sequence + 92 - 1;
        cursor = i2 % 128;
        return result;
    }

    private static void logMessage(String message) {
        ZLog.i("[ZKNOX] AdvDetectionAndDataLossPrevention: " + message);
        int i = cursor + 43;
        sequence = i % 128;
    }
}
