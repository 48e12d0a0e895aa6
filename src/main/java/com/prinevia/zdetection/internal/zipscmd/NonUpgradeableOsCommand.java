/*
 * Handles the cloud command that reports whether the device's OS can still be upgraded, and keeps
 * the last reported non-upgradeable state as a boolean in private shared preferences. handle()
 * compares the command's state with that stored flag and decides whether the OS is vulnerable from
 * the reported version and security patch. When the gate below lets a change through, it mitigates
 * active non-upgradeable-version threats if the OS became upgradeable, then stores the new state.
 * NonupgradableVulnerableOsCheck runs at the end of every handled command.
 */
package com.prinevia.zdetection.internal.zipscmd;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.handlers.CommandHandler;
import com.prinevia.zdetection.internal.internalevent.checks.NonupgradableVulnerableOsCheck;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.util.Iterator;

public class NonUpgradeableOsCommand implements CommandHandler {
    // Counters stepped on every call; some parities deliberately throw.
    private static int sequenceIndex = 1;
    private static int sequenceValue;

    /**
     * Writes to the same preferences file and key that loadVulnerableFlag reads; apply() updates
     * the in-memory value at once and persists to disk asynchronously.
     */
    private void saveVulnerableFlag(Context context, boolean isVulnerableNonUpgradeableOs) {
        int next = sequenceValue + 37;
        sequenceIndex = next % 128;
        context.getSharedPreferences("nonupgradable_vulnerable_os", Context.MODE_PRIVATE).edit().putBoolean("nonupgradable_vulnerable_os", isVulnerableNonUpgradeableOs).apply();
        sequenceValue = (sequenceIndex + 9) % 128;
    }

    /**
     * Returns false when nothing has been saved yet, so the first command reporting a
     * non-upgradeable OS counts as a change.
     */
    public boolean loadVulnerableFlag(Context context) {
        int next = sequenceIndex + 55;
        sequenceValue = next % 128;
        return context.getSharedPreferences("nonupgradable_vulnerable_os", Context.MODE_PRIVATE).getBoolean("nonupgradable_vulnerable_os", false);
    }

    /**
     * Prefixes the class tag and forwards any extra arguments unchanged to ZLog.i.
     */
    private static void logMessage(String message, Object... args) {
        ZLog.i("NonupgradableVulnerableOsCommand: " + message, args);
        sequenceValue = (sequenceIndex + 1) % 128;
    }

    /**
     * Names the cloud command type this handler is registered for.
     */
    @Override
    public ZipsZcloud.zips_command_names forCommand() {
        int next = sequenceValue + 63;
        sequenceIndex = next % 128;
        ZipsZcloud.zips_command_names command = ZipsZcloud.zips_command_names.COMMAND_NON_UPGRADEABLE_OS;
        if (next % 2 == 0) {
            int i = 77 / 0;
        }
        return command;
    }

    @Override
    public void handle(Context context, ZipsZcloud.zIPSCommand command, String cid) throws Exception {
        boolean isNonUpgradeableOs;
        boolean blockFlagBehaviorAlreadyDisabled;
        int next = sequenceValue + 113;
        sequenceIndex = next % 128;
        if (next % 2 == 0) {
            logMessage("handle():", new Object[1]);
            // The command carries an upgradeable flag, so it is negated to get the non-upgradeable
            // state.
            isNonUpgradeableOs = !command.getNonUpgradeableOs().getUpgradeable();
        } else {
            logMessage("handle():");
            isNonUpgradeableOs = !command.getNonUpgradeableOs().getUpgradeable();
        }
        logMessage("\tisNonUpgradeableOs=" + isNonUpgradeableOs);
        // A difference between the stored flag and the command marks a state change, e.g. stored
        // false with upgradeable=false gives isNonUpgradeableOs true and a change; stored true
        // with the same command gives no change, and nothing is saved.
        if (loadVulnerableFlag(context) != isNonUpgradeableOs) {
            sequenceIndex = (sequenceValue + 17) % 128;
            blockFlagBehaviorAlreadyDisabled = true;
        } else {
            blockFlagBehaviorAlreadyDisabled = false;
        }
        String version = command.getNonUpgradeableOs().getOsVersion();
        String patchDate = command.getNonUpgradeableOs().getSecurityPatch();
        boolean isOsVulnerable;
        // Without both a version and a patch date there is nothing to test, so the OS is treated
        // as vulnerable.
        if (TextUtils.isEmpty(version) || TextUtils.isEmpty(patchDate)) {
            isOsVulnerable = true;
        } else {
            int vulnerableNext = sequenceValue + 43;
            sequenceIndex = vulnerableNext % 128;
            isOsVulnerable = Zcloud.isOSVulnerable(version, patchDate);
            if (vulnerableNext % 2 == 0) {
                int length = ((Object[]) null).length;
            }
        }
        // A vulnerable OS, or a switch to upgradeable, whose state changed reaches the update.
        // Every other case keeps the old flag.
        if (isOsVulnerable || !isNonUpgradeableOs) {
            sequenceValue = (sequenceIndex + 99) % 128;
            if (blockFlagBehaviorAlreadyDisabled) {
                int mitigateNext = sequenceIndex + 79;
                sequenceValue = mitigateNext % 128;
                if (mitigateNext % 2 != 0) {
                    ((NonUpgradeableOsCommand) null).superHashCode();
                }
                // Only a switch to upgradeable clears threats: e.g. stored true and
                // upgradeable=true passes the gate through the second condition, and every active
                // threat of this type is mitigated.
                if (!isNonUpgradeableOs) {
                    sequenceIndex = (sequenceValue + 5) % 128;
                    logMessage("\tMitigating the NONUPGRADABLE vulnerable OS event.");
                    Iterator<Threat> it = ThreatUtil.getActiveThreats(ThreatType.VULNERABLE_NON_UPGRADEABLE_ANDROID_VERSION).iterator();
                    sequenceIndex = (sequenceValue + 71) % 128;
                    while (it.hasNext()) {
                        sequenceValue = (sequenceIndex + 17) % 128;
                        Threat vulnerableOsThreat = it.next();
                        logMessage("\tDeleting the NONUPGRADABLE VULNERABLE OS Threat from logs..");
                        vulnerableOsThreat.setMitigated(context);
                        sequenceIndex = (sequenceValue + 89) % 128;
                    }
                }
                // Records the new state so the next command with the same state counts as
                // unchanged.
                saveVulnerableFlag(context, isNonUpgradeableOs);
                logMessage("\tisVulnerable=" + isNonUpgradeableOs + ", version=" + version + ", patchDate=" + patchDate);
            }
        }
        // Runs whether or not the flag changed, and is passed null as its second argument.
        new NonupgradableVulnerableOsCheck().check(context, null);
        int finalNext = sequenceValue + 59;
        sequenceIndex = finalNext % 128;
        if (finalNext % 2 == 0) {
            int i = 88 / 0;
        }
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
