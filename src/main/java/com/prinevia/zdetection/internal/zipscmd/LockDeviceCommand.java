/*
 * Handles the lock command by reading the user message and PIN from its lock payload, logging them
 * with the PIN masked, and passing both to the device admin callback; nothing happens when no
 * callback is registered.
 */
package com.prinevia.zdetection.internal.zipscmd;

import android.content.Context;

import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.handlers.CommandHandler;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

public class LockDeviceCommand implements CommandHandler {

    @Override
    public ZipsZcloud.zips_command_names forCommand() {
        return ZipsZcloud.zips_command_names.COMMAND_LOCK;
    }

    @Override
    public void handle(Context context, ZipsZcloud.zIPSCommand command, String data) {
        ZipsZcloud.zCommandLock lockCommand = command.getLock();
        String message = lockCommand.getUserMsg();
        String pinCode = lockCommand.getPinCode();

        // The PIN is logged only as a placeholder, so the real code never reaches the log.
        ZLog.i("Running command: Lock Device Screen", "usermsg", message, "pin", "<redacted>");

        if (ZDetectionInternal.getDeviceAdminCallback() != null)
        {
            ZDetectionInternal.getDeviceAdminCallback().lockDeviceScreen(message, pinCode);
        }
    }
}
