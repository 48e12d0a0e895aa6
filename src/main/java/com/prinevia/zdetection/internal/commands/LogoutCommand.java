/*
 * Clears local login state, either for a server logout command through handle or directly through
 * execute. removeAllConfigs wipes the "zcloud" preferences, the auth token, the license key, two
 * update-date statistics, Zcloud user data, the statistics preferences, stored threats and the
 * files in CONFIG_FILES_TO_DELETE. Both entry points then stop all detection; only handle goes on
 * to tell listeners through notifyServerLogout. Clearing the auth token, the license key and the
 * threats each catch their own exceptions, so a failure there does not stop the later steps.
 */
package com.prinevia.zdetection.internal.commands;

import android.content.Context;

import com.prinevia.config.ConfigController;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.handlers.GeneralCommandHandler;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.Zcloud;
import com.prinevia.zlog.ZLog;

import java.io.File;

public class LogoutCommand implements GeneralCommandHandler {
    /**
     * File names resolved against the app's files directory by removeAllConfigs; a name with no
     * existing file is skipped.
     */
    private static final String[] CONFIG_FILES_TO_DELETE = {"config.json", "zdetection_config.json"};
    // Counters driving the parity checks below.
    private static int flow = 1;
    private static int op;

    static {
        // (0 & 87) + (0 | 87) is 87, so flow becomes 87 when the class loads, replacing its
        // initial 1.
        int i = (0 & 87) + (0 | 87);
        flow = i % 128;
        int i2 = i % 2;
        if (i2 == 0) {
            Object[] array = null;
            int length = array.length;
        }
    }

    /**
     * Logs with a "Logout: " prefix; (i & 73) + (i | 73) equals i + 73, so flow 87 gives 160 and
     * op becomes 160 % 128 = 32.
     */
    private static void logLogout(String str) {
        ZLog.i("Logout: " + str);
        int i = flow;
        int op2 = (i & 73) + (i | 73);
        op = op2 % 128;
        if ((op2 % 2 != 0 ? 4 : 'A') == 4) {
            int zero = 60 / 0;
        }
    }

    @Override
    public com.prinevia.zcloud.common.Zcloud.generic_command_names forCommand() {
        int i = flow;
        int i2 = (i & 41) + (i | 41);
        op = i2 % 128;
        int i3 = i2 % 2;
        com.prinevia.zcloud.common.Zcloud.generic_command_names commandName = com.prinevia.zcloud.common.Zcloud.generic_command_names.COMMAND_LOGOUT;
        if (i3 != 0) {
            Object[] array = null;
            int length = array.length;
        }
        return commandName;
    }

    @Override
    public void handle(Context context, com.prinevia.zcloud.common.Zcloud.zGeneralCommand command, String str) {
        // Configs are cleared, then detection stops, and only then are listeners told, so
        // notifyServerLogout runs after the stored state is gone.
        logLogout("handle(): ");
        logLogout("\tRemoving configs...");
        removeAllConfigs(context);
        logLogout("\tStopping detection...");
        ZDetectionInternal.stopAllDetection();
        logLogout("\tNotifying listeners.");
        ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "\tLogout hadle (" + str + ")");
        // Listeners get the message from the command's logout payload; str appears only in the
        // debug log line above.
        ZDetectionInternal.notifyServerLogout(command.getLogout().getMessage());
        int i = flow;
        int i2 = (i & 105) + (i | 105);
        op = i2 % 128;
        if (i2 % 2 != 0) {
            int zero = 34 / 0;
        }
    }

    /**
     * Logs out locally, without a server command: configs are removed and detection stops.
     */
    public void execute(Context context) {
        // Same clearing and stop as handle, without logging and without notifyServerLogout, so
        // listeners are not told.
        removeAllConfigs(context);
        ZDetectionInternal.stopAllDetection();
    }

    public void removeAllConfigs(Context context) {
        int op2 = flow + 56 - 1;
        op = op2 % 128;
        int op3 = op2 % 2;
        logLogout("removeAllConfigs()");
        // commit writes synchronously, so the preferences are empty on disk before the auth token
        // is cleared.
        context.getSharedPreferences("zcloud", Context.MODE_PRIVATE).edit().clear().commit();
        logLogout("\tClear auth token.");
        try {
            ZDetectionInternal.clearAuthToken(context);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("\t\tException1: ");
            sb.append(e);
            logLogout(sb.toString());
        }
        logLogout("\tClear license key.");
        try {
            ConfigController.clearLicenseKey(context);
        } catch (Exception e2) {
            StringBuilder sb2 = new StringBuilder();
            sb2.append("\t\tException2: ");
            sb2.append(e2);
            logLogout(sb2.toString());
        }
        ZipsStatistics.setStat("STAT_AP_WHITELIST_UPDATE_DATE", 0L);
        ZipsStatistics.setStat("STAT_CERT_UPDATE_DATE", 0L);
        Zcloud.clearUserData();
        logLogout("\tClear stats.");
        ZipsStatistics.getInstance(context).getPreferences().edit().clear().commit();
        logLogout("\tClear all threats.");
        // A failed threat delete is dropped without a log line, unlike the token and license
        // steps, which log the exception.
        try {
            context.getContentResolver().delete(ZDetectionProvider.getContentUriThreats(context), null, null);
        } catch (Exception unused) {
        }
        File filesDir = context.getFilesDir();
        for (String str : CONFIG_FILES_TO_DELETE) {
            File file = new File(filesDir, str);
            if ((file.exists() ? 'A' : 17) == 'A') {
                int i = flow + 73;
                op = i % 128;
                if ((i % 2 != 0 ? 'E' : (char) 2) != 'E') {
                    StringBuilder sb3 = new StringBuilder();
                    sb3.append(file.delete() ? "\tCorrectly deleted: " : "\tFailed deletion: ");
                    sb3.append(str);
                    logLogout(sb3.toString());
                } else {
                    file.delete();
                    Object[] array = null;
                    int length = array.length;
                }
            }
            int op4 = flow + 50 - 1;
            op = op4 % 128;
            int op5 = op4 % 2;
        }
        int op6 = op + 105;
        flow = op6 % 128;
        int op7 = op6 % 2;
    }
}
