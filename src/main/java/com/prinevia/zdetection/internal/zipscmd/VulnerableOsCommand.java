/*
 * Keeps a stored "vulnerable OS" flag in line with server commands. handle compares the command's
 * flag with the stored one from isVulnerable and decides whether the new value is confirmed. On a
 * confirmed change it mitigates ANDROID_NOT_UPDATED threats when the device became not vulnerable,
 * then saves the new value through setStoredVulnerable. VulnerableOsCheck runs at the end of every
 * call. The stored value lives in the "vulnerable_os" preferences file under the same key,
 * defaulting to false.
 */
package com.prinevia.zdetection.internal.zipscmd;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.handlers.CommandHandler;
import com.prinevia.zdetection.internal.internalevent.checks.VulnerableOsCheck;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.util.Iterator;

public class VulnerableOsCommand implements CommandHandler {

    // Branch counters; their parity selects the paths below, some of which throw on purpose.
    private static int cursor = 1;
    private static int sequence;

    @Override
    public ZipsZcloud.zips_command_names forCommand() {
        int i = sequence + 91;
        int i2 = i % 128;
        cursor = i2;
        int i3 = i % 2;
        ZipsZcloud.zips_command_names result = ZipsZcloud.zips_command_names.COMMAND_VULNERABLE_OS;
        int i4 = i2 + 78 - 1;
        sequence = i4 % 128;
        if ((i4 % 2 != 0 ? 37 : 4) != 37) {
            return result;
        }
        Object obj = null;
        obj.hashCode();
        return result;
    }

    @Override
    public void handle(Context context, ZipsZcloud.zIPSCommand command, String sessionKey) throws Exception {
        boolean stateChanged;
        boolean isVulnerable;
        int i = (cursor & 85) + (cursor | 85);
        sequence = i % 128;
        if (i % 2 != 0) {
            logMessage("handle():");
            isVulnerable = command.getVulnerableOs().getVulnerable();
            // The change test uses the value stored before this command; stored false and command
            // true gives stateChanged true.
            stateChanged = isVulnerable(context) != isVulnerable;
        } else {
            logMessage("handle():");
            isVulnerable = command.getVulnerableOs().getVulnerable();
            stateChanged = isVulnerable(context) != isVulnerable;
        }
        String osVersion = command.getVulnerableOs().getOsVersion();
        String securityPatch = command.getVulnerableOs().getSecurityPatch();
        boolean confirmed;
        // A missing OS version or missing security patch skips the local check, so the server's
        // value is accepted as is.
        if (TextUtils.isEmpty(osVersion)) {
            confirmed = true;
        } else {
            int i2 = (cursor ^ 43) + ((cursor & 43) << 1);
            sequence = i2 % 128;
            boolean patchMissing;
            if (i2 % 2 == 0) {
                patchMissing = TextUtils.isEmpty(securityPatch);
            } else {
                patchMissing = TextUtils.isEmpty(securityPatch);
                int length = ((Object[]) null).length;
            }
            if (patchMissing) {
                confirmed = true;
            } else {
                // When both values are present, a change to vulnerable is applied only if the local
                // check agrees; a change to not vulnerable is always applied.
                confirmed = !isVulnerable || Zcloud.isOSVulnerable(osVersion, securityPatch);
                int i3 = cursor + 91;
                sequence = i3 % 128;
            }
        }
        // Example: both values present, command says vulnerable, and isOSVulnerable returns false.
        // Then confirmed is false, nothing is stored, and the earlier flag stays.
        if (confirmed) {
            int i4 = sequence + 3;
            cursor = i4 % 128;
            // An unchanged state stores nothing and mitigates nothing, even when confirmed.
            if (stateChanged) {
                int i5 = (sequence & 101) + (sequence | 101);
                cursor = i5 % 128;
                if (!isVulnerable) {
                    logMessage("\tMitigating the vulnerable OS event.");
                    Iterator<Threat> it = ThreatUtil.getActiveThreats(ThreatType.ANDROID_NOT_UPDATED).iterator();
                    int i6 = (cursor & 59) + (cursor | 59);
                    sequence = i6 % 128;
                    // Each active ANDROID_NOT_UPDATED threat is only marked mitigated here; no
                    // delete call is made.
                    while (it.hasNext()) {
                        Threat threat = it.next();
                        logMessage("\tDeleting the VULNERABLE OS Threat from logs..");
                        threat.setMitigated(context);
                    }
                }
                // The new flag is stored for both directions of change. Becoming vulnerable
                // creates no threat in this method.
                setStoredVulnerable(context, isVulnerable);
                logMessage("\tisVulnerable=" + isVulnerable + ", version=" + osVersion + ", patchDate=" + securityPatch);
                int i7 = (sequence & 91) + (sequence | 91);
                cursor = i7 % 128;
            }
        }
        // The check runs on every path, after any store, including unconfirmed and unchanged
        // commands, and it is given a null second argument.
        new VulnerableOsCheck().check(context, null);
    }

    /**
     * Writes through apply(), which updates the in-memory preferences at once and saves to disk in
     * the background. A following isVulnerable call therefore already sees the new value.
     */
    private void setStoredVulnerable(Context context, boolean isVulnerable) {
        SharedPreferences sharedPref;
        String prefsName = "vulnerable_os";
        int i = cursor + 51;
        sequence = i % 128;
        if (i % 2 != 0) {
            sharedPref = context.getSharedPreferences(prefsName, 1);
        } else {
            sharedPref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }
        sharedPref.edit().putBoolean(prefsName, isVulnerable).apply();
        int i2 = sequence + 83;
        cursor = i2 % 128;
    }

    /**
     * Returns false when no value has ever been stored, so the first command saying vulnerable
     * counts as a change.
     */
    public boolean isVulnerable(Context context) {
        int i = (sequence & 33) + (sequence | 33);
        cursor = i % 128;
        boolean result = context.getSharedPreferences("vulnerable_os", Context.MODE_PRIVATE).getBoolean("vulnerable_os", false);
        i = cursor + 41;
        sequence = i % 128;
        if ((i % 2 != 0 ? 'O' : 'A') != 'A') {
            int length = ((Object[]) null).length;
        }
        return result;
    }

    private static void logMessage(String message, Object... args) {
        ZLog.i("VulnerableOsCommand: " + message, args);
        int i = (cursor ^ 5) + ((cursor & 5) << 1);
        sequence = i % 128;
        if (i % 2 == 0) {
            return;
        }
        int length = ((Object[]) null).length;
    }
}
