/*
 * Reacts to the server's error command, and only an UNAUTH code does anything beyond counter
 * steps. In that case it logs the error, clears the "zcloud" preferences, stops all detection,
 * waits five seconds and calls ZDetectionInternal.init again with the application context and
 * null. forCommand returns COMMAND_ERROR_OCCURED.
 */
package com.prinevia.zdetection.internal.commands;

import android.content.Context;

import com.prinevia.zcloud.common.Zcloud;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.handlers.GeneralCommandHandler;
import com.prinevia.zlog.ZLog;

public class ServerErrorCommand implements GeneralCommandHandler {
    // Counters driving the parity checks below.
    private static int flow = 0;
    private static int op = 1;

    @Override
    public Zcloud.generic_command_names forCommand() {
        int a2 = flow + 15;
        op = a2 % 128;
        int op2 = a2 % 2;
        Zcloud.generic_command_names commandName = Zcloud.generic_command_names.COMMAND_ERROR_OCCURED;
        int a3 = flow + 88 - 1;
        op = a3 % 128;
        int a4 = a3 % 2;
        if (a4 == 0) {
            int zero = 6 / 0;
        }
        return commandName;
    }

    @Override
    public void handle(Context context, Zcloud.zGeneralCommand command, String str) {
        int a2 = op + 40 - 1;
        flow = a2 % 128;
        int a3 = a2 % 2;
        if (command.getErrorOccured().getErrorCode() == Zcloud.ERROR_CODES.UNAUTH) {
            ZLog.i("Running command: SERVER ERROR", "message", command.getErrorOccured().getMsg(), "error", command.getErrorOccured().getErrorCode().name(), "code", command.getErrorOccured().getErrorCode().getNumber());
            ZLog.e("!! SERVER ERROR : UNAUTH : LOGGING OUT USER !!");
            ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "\tServer Unauth (" + command.getErrorOccured().getMsg() + ")");
            // Only the "zcloud" preferences are cleared here; unlike
            // LogoutCommand.removeAllConfigs, this method leaves the auth token, license key,
            // statistics and threats alone.
            context.getSharedPreferences("zcloud", Context.MODE_PRIVATE).edit().clear().commit();
            ZDetectionInternal.stopAllDetection();
            try {
                // The calling thread blocks for 5000 ms; an interrupt ends the wait early, is
                // swallowed with its flag cleared, and re-init still runs.
                Thread.sleep(5000);
                int a4 = op + 85;
                flow = a4 % 128;
                int a5 = a4 % 2;
            } catch (InterruptedException unused) {
            }
            ZLog.i("Queuing standard re-login");
            ZDetectionInternal.init(context.getApplicationContext(), null);
            int op2 = op;
            int op3 = ((op2 | 87) << 1) - (op2 ^ 87);
            flow = op3 % 128;
            int op4 = op3 % 2;
        }
    }
}
