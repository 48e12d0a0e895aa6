/*
 * Builds a device-level threat summary by reading the stored device threats and setting flags such
 * as rooted, compromised, developer mode and passcode on a HostThreatClassification.
 * getClassification drives the work: it creates a fresh classification and calls calculate
 * whenever none exists or the last run did not finish. calculate first takes the OS vulnerability
 * flags from two commands, then applies each unmitigated threat row, and last runs detection rules
 * directly for types whose collection is off. A failure to open the database leaves the result
 * marked as not calculated, so the next request recomputes it.
 */
package com.prinevia.zdetection.threats;

import android.content.Context;
import android.database.sqlite.SQLiteCantOpenDatabaseException;

import com.prinevia.zdd.RuleResult;
import com.prinevia.zdd.RuleRunner;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.zipscmd.NonUpgradeableOsCommand;
import com.prinevia.zdetection.internal.zipscmd.VulnerableOsCommand;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zdeviceevents.JSON;
import com.prinevia.zlog.ZLog;

import nl.qbusict.cupboard.CupboardFactory;

/*
 * Loads the threats from the DB.
 * If it gets called and it's already initialized then it returns the class variable and if not
 * it must call calculate.
 * If when loading the threats it gets an error of unable to open the connection to the DB then it
 * stays not initialized.
 */
public class HostThreatClassifier {

    private final Context context;
    /**
     * Replaced by a new instance on each recomputation in getClassification, so flags from an
     * unfinished run are not carried into the next one.
     */
    private HostThreatClassification hostThreatClassification;
    private static final String TAG = "HostThreatClassifier";
    /**
     * Set to true only after every step of calculate has run; while false, getClassification
     * rebuilds and recomputes.
     */
    private boolean calculated = false;

    public HostThreatClassifier(Context context){
        this.context = context;
    }

    public void calculate(){
        try{
            long start = System.currentTimeMillis();
            // These two OS flags come from commands, not from the threat rows, and are set before
            // the query, so they stay set even if opening the database fails.
            hostThreatClassification.setOSVulnerable(new VulnerableOsCommand().isVulnerable(context));
            hostThreatClassification.setOSNonupgradableAndVulnerable(new NonUpgradeableOsCommand().loadVulnerableFlag(context));

            for (Threat threat : CupboardFactory.cupboard().withContext(context).query(ZDetectionProvider.getContentUriThreatsDevice(context), Threat.class).list()){
                // Every row is recorded, with the second argument true only for unmitigated
                // threats; mitigated rows then skip all flag updates below.
                hostThreatClassification.addThreat(threat, !threat.isMitigated());
                if(threat.isMitigated()){
                    continue;
                }

                String message = "\t"+threat.getThreatType();
                final ThreatType type = threat.getThreatType();
                // Tampering, changed system files and running as root mark the device compromised;
                // a daemon anomaly does so only at CRITICAL severity, and DEVICE_ROOTED sets both
                // rooted and compromised.
                if(type == ThreatType.SYSTEM_TAMPERING || type == ThreatType.FILES_SYSTEM_CHANGED || type == ThreatType.RUNNING_AS_ROOT) {
                    hostThreatClassification.setCompromised(true);
                }
                if( type == ThreatType.DAEMON_ANOMALY && threat.getThreatSeverity() == ThreatSeverity.CRITICAL) {
                    hostThreatClassification.setCompromised(true);
                }
                if(type == ThreatType.DEVICE_ROOTED) {
                    hostThreatClassification.setRooted(true);
                    hostThreatClassification.setCompromised(true);
                }
                if(type == ThreatType.BLUEBORNE_VULNERABLE){
                    hostThreatClassification.setBlueBorneVulnerable(true);
                }
                if(type == ThreatType.DEVELOPER_OPTIONS_ON) {
                    hostThreatClassification.setDeveloperMode(true);
                }

                if(type == ThreatType.USB_DEBUGGING_ON) {
                    hostThreatClassification.setAdbEnabled(true);
                }

                if( type == ThreatType.GOOGLE_PLAY_PROTECT_DISABLED) {
                    // For the negative-sense flags, the presence of the threat turns the positive
                    // setting off.
                    hostThreatClassification.setVerifyAppsEnabled(false);
                }

                if(type == ThreatType.PASSCODE_NOT_ENABLED) {
                    hostThreatClassification.setPasscodeEnabled(false);
                }
                if(type == ThreatType.ENCRYPTION_NOT_ENABLED) {
                    hostThreatClassification.setEncryptedEnabled(false);
                }
                if( type == ThreatType.UNKNOWN_SOURCES_ON ) {
                    hostThreatClassification.setSupportsThirdPartyApps(true);
                }
            }

            // Runs after the loop so rule results overwrite row-based flags for non-collected
            // types. For example, if DEVICE_ROOTED collection is off and "android_rooted" is not
            // triggered, rooted becomes false even when a row had set it, while compromised stays
            // true.
            calculateNonCollectThreats();
            String message = "calculate(): " + (System.currentTimeMillis()-start) + "ms";
            // Other exceptions leave this false and propagate to the caller.
            calculated = true;
        }catch(SQLiteCantOpenDatabaseException e){
            String message = "\tException: " + e + " could not load the Threat DB";
            // Flags already set on the classification are kept, but getClassification will replace
            // the object and try again on its next call.
            calculated = false;
        }
    }

    // Threats that are not collected are evaluated directly through their detection rules.
    private void calculateNonCollectThreats() {
        // Each of the seven types is checked on its own; negative-sense flags take the inverted
        // rule result, so a triggered "play_protect_disabled" sets verify-apps to false.
        if (!ZipsStatistics.getInstance(context).getCollectStat(ThreatType.DEVICE_ROOTED)) {
            hostThreatClassification.setRooted(checkDDRule("android_rooted"));
        }
        if (!ZipsStatistics.getInstance(context).getCollectStat(ThreatType.DEVELOPER_OPTIONS_ON)) {
            hostThreatClassification.setDeveloperMode(checkDDRule("developer_mode"));
        }
        if (!ZipsStatistics.getInstance(context).getCollectStat(ThreatType.USB_DEBUGGING_ON)) {
            hostThreatClassification.setAdbEnabled(checkDDRule("usb_debugging"));
        }
        if (!ZipsStatistics.getInstance(context).getCollectStat(ThreatType.GOOGLE_PLAY_PROTECT_DISABLED)) {
            hostThreatClassification.setVerifyAppsEnabled(!checkDDRule("play_protect_disabled"));
        }
        if (!ZipsStatistics.getInstance(context).getCollectStat(ThreatType.PASSCODE_NOT_ENABLED)) {
            hostThreatClassification.setPasscodeEnabled(!checkDDRule("passcode_not_enabled"));
        }
        if (!ZipsStatistics.getInstance(context).getCollectStat(ThreatType.ENCRYPTION_NOT_ENABLED)) {
            hostThreatClassification.setEncryptedEnabled(!checkDDRule("disk_unencrypted"));
        }
        if (!ZipsStatistics.getInstance(context).getCollectStat(ThreatType.UNKNOWN_SOURCES_ON)) {
            hostThreatClassification.setSupportsThirdPartyApps(checkDDRule("unknown_sources"));
        }
    }

    private static void info(String str,  Object... args){
        ZLog.i(TAG+ ": "+str,args);
    }

    public HostThreatClassification getClassification(){
        // The instance is created before calculate runs, because calculate writes into it without
        // creating it.
        if (hostThreatClassification == null || !calculated) {
            hostThreatClassification = new HostThreatClassification();
            calculate();
        }
        return hostThreatClassification;
    }

    boolean checkDDRule(String rule) {
        // Evaluates the rule even when its collection is off, without producing a threat record.
        // The triggered flag is returned whether or not the rule reported an error; an error is logged.
        RuleResult result = RuleRunner.startRule(rule, JSON.put("ignoreCollect", true).and("generateThreat", false).asObj());
        if (!result.isSuccess()) {
            String error = "Error running rule " + rule + ": " + result.getError();
            info(error);
        }
        return result.isTriggered();
    }
}
