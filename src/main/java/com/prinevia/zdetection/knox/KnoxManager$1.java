/*
 * Handles three Knox broadcast actions: a network analytics status, a license activation result
 * and a log dump result. onReceive first turns the action string into an index from 0 to 2, then
 * dispatches on it, and any other action returns without work. License results do most of the
 * work: a successful activation stores which Knox mode is enabled and, when MTD is supported,
 * starts network collection through KnoxManager; on ADVANCED_MTD keys it also reports an MTD state
 * event to Zcloud. Log dump results copy dump.gz to dump_audit.gz.
 */
package com.prinevia.zdetection.knox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.net.nap.NetworkAnalytics;
import com.prinevia.zcloud.common.Zcloud;
import com.prinevia.zdetection.utils.ZipsStatistics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

final class KnoxManager$1 extends BroadcastReceiver {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent) {
        String str = paramIntent.getAction();
        int i = -1;
        // The hash is only a fast pre-check, and each case still compares the full string with
        // equals, so a different action with the same hash code leaves i at -1.
        switch (str.hashCode()) {
            case 1908451994:
                if (str.equals("com.samsung.android.knox.intent.action.NPA_STATUS"))
                    i = 0;
                break;
            // When the string is not KNOX_LICENSE_STATUS there is no break, so control flows into
            // the DUMP_LOG_RESULT check; that check also fails for such a string, so i stays -1.
            case -699062341:
                if (str.equals("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS")) {
                    i = 1;
                    break;
                }
            case -1487224677:
                if (str.equals("com.samsung.android.knox.intent.action.DUMP_LOG_RESULT")) {
                    i = 2;
                    break;
                }
                break;
        }
        switch (i) {
            default:
                return;
            case 0:
                // A missing extra defaults to 1, which is handled like any other non-zero status,
                // so nothing starts; only status 0 starts collection.
                if (paramIntent.getExtras().getInt("com.samsung.android.knox.intent.extra.REGISTRATION_STATUS", 1) == 0) {
                    NetworkAnalytics networkAnalytics = EnterpriseKnoxManager.getInstance(paramContext).getNetworkAnalytics();
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putInt("record_type", 1);
                        // start returns an int result code; only -19 is acted on, and any other
                        // value is ignored.
                        int compilerVersion = networkAnalytics.start("Z_NETWORK_COLLECTION", bundle);
                        // -19: a monitor profile is already registered, so register it again
                        if (compilerVersion == -19) {
                            networkAnalytics.unregisterNetworkMonitorProfile("Z_NETWORK_COLLECTION");
                            KnoxManager.initNetworkCollection(paramContext);
                        }
                    } catch (SecurityException securityException) {
                        // network analytics not permitted; ignored
                    }
                }
                break;
            case 1:
                Bundle bundle1 = paramIntent.getExtras();
                // A missing error code or result type defaults to -1. A result type of -1 matches
                // none of the checks below, and an error code of -1 ends in the "Unknown Error"
                // branch.
                int k = bundle1.getInt("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", -1);
                String str1 = bundle1.getString("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS");
                int j = bundle1.getInt("com.samsung.android.knox.intent.extra.KNOX_LICENSE_RESULT_TYPE", -1);
                // All three conditions must hold. A result type of 801 never enters this block,
                // though it still counts as activation further down.
                if (k == 0 && str1.equals("success") && j == 800) {
                    if (KnoxWrapper.isKnoxMtdSupported()) {
                        KnoxManager.initNetworkCollection(paramContext);
                        // ADVANCED_MTD sets knox_mtd_enabled to true and knox_standard_enabled to
                        // false; any other key type only sets knox_standard_enabled to true and
                        // leaves knox_mtd_enabled untouched.
                        if (KnoxManager.getKeyType(paramContext).equals(KnoxManager.KnoxKeyType.ADVANCED_MTD)) {
                            KnoxManager.access$000(paramContext).edit().putBoolean("knox_mtd_enabled", true).apply();
                            ZipsStatistics.setBooleanStat("STAT_KNOX_ADVANCED_MTD_ENABLED", true);
                            KnoxManager.access$000(paramContext).edit().putBoolean("knox_standard_enabled", false).apply();
                        } else {
                            KnoxManager.access$000(paramContext).edit().putBoolean("knox_standard_enabled", true).apply();
                        }
                        // Runs only when MTD is supported, after the mode flags have been written.
                        KnoxManager.applyActionsForActiveThreats(paramContext);
                    } else {
                        KnoxManager.access$000(paramContext).edit().putBoolean("knox_standard_enabled", true).apply();
                    }
                    KnoxManager.access$100(paramContext, paramContext.getPackageName());
                    KnoxManager.addPackageToBatteryOptimizationWhiteList(paramContext, paramContext.getPackageName());
                }
                // Result type 802 sends DEACTIVATED whatever the error code is. For example, error
                // code 0 with result type 802 on an ADVANCED_MTD key sends DEACTIVATED, and the k
                // == 0 branch below then sends nothing more.
                if (KnoxWrapper.isKnoxMtdSupported() && j == 802) {
                    KnoxManager.sendKnoxStateEvent(paramContext, Zcloud.zEventKnoxMtdStateUpdate.KnoxStateType.DEACTIVATED, "");
                }
                // The rest of the reporting runs only when MTD is supported and the key type is
                // ADVANCED_MTD.
                if (!KnoxWrapper.isKnoxMtdSupported())
                    break;
                if (!KnoxManager.getKeyType(paramContext).equals(KnoxManager.KnoxKeyType.ADVANCED_MTD))
                    break;
                // With error code 0, only result types 800 and 801 produce an ACTIVATED event; any
                // other result type sends nothing here.
                if (k == 0) {
                    if (j == 800 || j == 801) {
                        KnoxManager.sendKnoxStateEvent(paramContext, Zcloud.zEventKnoxMtdStateUpdate.KnoxStateType.ACTIVATED, "");
                    }
                    break;
                }
                // Every branch of the switch below overwrites this initial value.
                Zcloud.zEventKnoxMtdStateUpdate.KnoxStateType knoxStateType = Zcloud.zEventKnoxMtdStateUpdate.KnoxStateType.ERROR;
                // Maps the error code to a state type and a message, reusing str to carry the
                // message. For example, 601 gives EULA_REJECTED with the EULA text, 502 gives
                // ERROR with "Network Error", and both 102 and any unlisted code give ERROR with
                // "Unknown Error".
                switch (k) {
                    default:
                        knoxStateType = Zcloud.zEventKnoxMtdStateUpdate.KnoxStateType.ERROR;
                        str = "Unknown Error";
                        break;
                    case 102:
                        knoxStateType = Zcloud.zEventKnoxMtdStateUpdate.KnoxStateType.ERROR;
                        str = "Unknown Error";
                        break;
                    case 601:
                        knoxStateType = Zcloud.zEventKnoxMtdStateUpdate.KnoxStateType.EULA_REJECTED;
                        str = "User disagrees with KNOX license EULA";
                        break;
                    case 502:
                        knoxStateType = Zcloud.zEventKnoxMtdStateUpdate.KnoxStateType.ERROR;
                        str = "Network Error";
                        break;
                    case 501:
                        knoxStateType = Zcloud.zEventKnoxMtdStateUpdate.KnoxStateType.ERROR;
                        str = "Network Disconnected";
                        break;
                    case 401:
                        knoxStateType = Zcloud.zEventKnoxMtdStateUpdate.KnoxStateType.ERROR;
                        str = "Internal Server Error";
                        break;
                    case 301:
                        knoxStateType = Zcloud.zEventKnoxMtdStateUpdate.KnoxStateType.ERROR;
                        str = "Internal Error";
                        break;
                    case 204:
                        knoxStateType = Zcloud.zEventKnoxMtdStateUpdate.KnoxStateType.ERROR;
                        str = "Invalid Package Name";
                        break;
                    case 203:
                        knoxStateType = Zcloud.zEventKnoxMtdStateUpdate.KnoxStateType.ERROR;
                        str = "License Terminated";
                        break;
                    case 205:
                        knoxStateType = Zcloud.zEventKnoxMtdStateUpdate.KnoxStateType.ERROR;
                        str = "Date Error";
                        break;
                    case 201:
                        knoxStateType = Zcloud.zEventKnoxMtdStateUpdate.KnoxStateType.ERROR;
                        str = "Invalid License";
                        break;
                    case 101:
                        knoxStateType = Zcloud.zEventKnoxMtdStateUpdate.KnoxStateType.ERROR;
                        str = "Parameter Error";
                        break;
                }
                // Exactly one event is sent for each non-zero error code.
                KnoxManager.sendKnoxStateEvent(paramContext, knoxStateType, str);
                break;
            case 2:
                // getFileStreamPath resolves inside getFilesDir, so the source and the target
                // share the app's files directory.
                File file1 = paramContext.getFileStreamPath("dump.gz");
                File file2 = new File(paramContext.getFilesDir(), "dump_audit.gz");
                FileInputStream fileInputStream = null;
                FileOutputStream fileOutputStream = null;
                String srcPath = file1.getAbsolutePath();
                String destPath = file2.getAbsolutePath();
                try {
                    fileInputStream = new FileInputStream(srcPath);
                    fileOutputStream = new FileOutputStream(destPath);
                    // Copies in 1024-byte chunks until read returns -1 at end of stream.
                    byte[] arrayOfByte = new byte[1024];
                    while (true) {
                        int read = fileInputStream.read(arrayOfByte);
                        if (read != -1) {
                            fileOutputStream.write(arrayOfByte, 0, read);
                            continue;
                        }
                        // The source is deleted only after the whole copy has been flushed. If an
                        // exception is thrown, dump.gz stays in place and dump_audit.gz may hold
                        // only part of the data.
                        fileOutputStream.flush();
                        (new File(srcPath)).delete();
                        // A return inside the try still runs the finally block, which closes both
                        // streams.
                        return;
                    }
                } catch (FileNotFoundException fileNotFoundException) {
                    // copy failed; streams are closed below
                } catch (IOException iOException) {
                    // copy failed; streams are closed below
                } finally {
                    // Each close has its own try, so a failure closing the output stream does not
                    // stop the input stream from being closed.
                    if (fileOutputStream != null)
                        try {
                            fileOutputStream.close();
                        } catch (IOException iOException) {
                            iOException.printStackTrace();
                        }
                    if (fileInputStream != null)
                        try {
                            fileInputStream.close();
                        } catch (IOException iOException) {
                            iOException.printStackTrace();
                        }
                }
                // Reached only after one of the caught exceptions.
                return;
        }
    }
}
