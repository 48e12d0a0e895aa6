/*
 * Bridges the Java side of the app and a native library loaded as "zcloud": most members are
 * native declarations, and the Java methods wrap protocol-buffer commands and events into byte
 * arrays and pass them to the native notifyCommand and notifyEvent. Traffic in the other direction
 * arrives as byte arrays in runnerEvent and cloudCommand, which decode them and hand them to the
 * shared static dispatcher and interpreter. The remaining public helpers answer package lookups
 * (name from uid, APK path, system-app status) through the application context held by
 * ZDetectionInternal. The class must be initialised, for example through no_op_load, before any
 * native method is called, because the static block loads the library.
 */
package com.prinevia.zips;

import com.prinevia.zcloud.common.Zcloud.command_type;
import com.prinevia.zcloud.common.Zcloud.event_type;
import com.prinevia.zcloud.common.Zcloud.zCommand;
import com.prinevia.zcloud.common.Zcloud.zCommandHeader;
import com.prinevia.zcloud.common.Zcloud.zEvent;
import com.prinevia.zcloud.common.Zcloud.zEventHeader;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.CommandInterpreter;
import com.prinevia.zdetection.internal.InternalEventDispatcher;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.ApkUtil;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZCommandHelper;
import com.prinevia.zips.zcloud.ZEventHelper;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.io.UnsupportedEncodingException;

/**
 * Public API for ZIPS-zcloud communications.
 */
public class Zcloud {
    /**
     * Shared by every cloudCommand call; initialised before the static block below runs because
     * static initialisers execute in textual order.
     */
    private static CommandInterpreter commandInterpreter = new CommandInterpreter();
    /**
     * Receives every internal event decoded in runnerEvent.
     */
    private static InternalEventDispatcher eventInterpreter = new InternalEventDispatcher();

    /**
     * Loads the library and is a method that you can use to make sure 
     * library is properly loaded in the process.
     */
    public static void no_op_load(){
        // Its only job is to be a static call, so the first call triggers class initialisation and
        // therefore the library load below.
        ZLog.d("Loading libzcloud", "class", Zcloud.class.getName());
    }

    static {
        // The library must be loaded before any native method in this class can be linked, so this
        // comes first, and setApp is only called afterwards.
        System.loadLibrary("zcloud");
        ZLog.i("Zcloud", "loading zcloud");
        setApp(0);
    }
    
    /**
     * The native methods from here on resolve against the library loaded in the static block;
     * calling one before this class has been initialised triggers that load first.
     */
    public native static void init2(String challengeText, String endPoint,
            String osVersion);

    public native static void init_context_no_safe(String challengeText);

    public native static void destroy_context_no_safe();

    public native static void setLocalPath(String orgId);

    public native static void sendSync();

    public native static boolean setCert(String cacert);

    public native static void init();

    public native static void setTrackingIds(String externalTrackingId,
            String imei);

    public native static void setApp(int appType);

    public native static void setAgentType(int agentType);

    public native static void setVersion(String appName, String appVersion,
            String androidVersion, String SDKVersion);

    public native static String getStringFromSiteInsightDB();

    public native static void updatePhishingDB();

    public native static long getPhishingDBDate();

    public native static String getPhishingDBRevisionNumber();

    public native static void setTenantId(String tenantId);

    public native static void setUniqueDeviceId(String uniqueDeviceId);

    public native static void setUniqueMdmId(String uniqueMdmId);

    public native static void setConnectionState(int connectionType,
            String bssid, String ssid);

    public native static void setSyncRate(int syncHours);

    public native static void setVerboseLevel(int verboseLevel);

    public native static void setCommunicationChannel(String fcmId);

    public native static void setSecureCommunicationChannel(String fingerprint, String appIdentifier);

    public native static boolean isCaptivePortal();

    public native static String login(String activationCode);

    public native static String login(String activationCode, String email);

    public native static String loginWithJWT(String jwt);

    public native static String loginWithActivationId(String activationId);

    public native static String loginWithIam(String activationId,
            String userEmail, String userAccessKey, String userSecretKey);
    
    public native static String loginWithInTune(String downToken, String jwTToken);

    public native static String readCerts();

    public native static String[] readPublicKeyHashes();

    public native static String loginWithSoftbank(String scopedToken,
            String downToken, String clientId, String clientSecret);

    public native static void logout();

    public native static int resetPassword(String activation_msg);

    public native static String loginForGood(String activationId);

    public native static boolean isOSVulnerable(String user, String gid);

    public native static void notifyCommand(byte[] event);
    
    public static void notifyCommandObj(zCommand command) {
        // Serialises the command with ZCommandHelper and passes the bytes to the native
        // notifyCommand; sendCommand below does the same.
        notifyCommand(ZCommandHelper.toByteArray(command));
    }
    
    public static void sendCommand(zCommand command) {
        notifyCommand(ZCommandHelper.toByteArray(command));
    }

    public native static void notifyEvent(byte[] event);
    
    public static void notifyEventObj(zEvent event) {
        // Serialises with ZEventHelper and hands the bytes to the native notifyEvent; sendEvent
        // below does the same.
        notifyEvent(ZEventHelper.toByteArray(event));
    }
    
    public static void sendEvent(zEvent event) {
        notifyEvent(ZEventHelper.toByteArray(event));
    }

    public native static void notifyScreenOff();

    public native static void notifyScreenOn();

    public native static void clearUserData();

    public native static void terminate();

    public native static void checkDefaultTRM();

    public native static String getDefaultTRM();

    public static void notifyZcloudSubscriptionEnded() {
        // The subscription-ended payload carries no fields; the event name alone tells the
        // receiver what happened.
        ZipsZcloud.zIPSEvent event = ZipsZcloud.zIPSEvent.newBuilder().setSubscriptionEnded(
                ZipsZcloud.zEventSubscriptionEnded.newBuilder().build())
                .build();

        // Goes through the ZipsZcloud overload, and since the name is not EVENT_THREAT_DETECTED it
        // skips the statistics check and is always forwarded.
        notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_SUBSCRIPTION_ENDED, event);
    }

    public static void notifyZipsEvent(ZipsInternal.zips_event_names eventType, ZipsInternal.zIPSEvent event) {
        // The header type ZIPS_INTERNAL_EVENT and the internal event name must match the payload
        // slot set here, so the receiving side can pick the right field.
        zEvent internalEvent = zEvent
                .newBuilder()
                .setHeader(
                        zEventHeader.newBuilder()
                                .setType(event_type.ZIPS_INTERNAL_EVENT)
                                .setZipsInternalEvent(eventType).build()).setZipsInternalEvent(event)
                .build();
        notifyEventObj(internalEvent);
    }

    public static void notifyZipsEvent(ZipsZcloud.zips_event_names eventType, ZipsZcloud.zIPSEvent event) {
        // Only threat-detected events are filtered; every other event name is forwarded unchanged.
        if (eventType == ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED) {
            ThreatType threatType = ThreatType.getThreatType(event
                    .getThreatDetected().getType());

            // Looks up, per threat type, whether statistics for it should be collected, using the
            // app context from ZDetectionInternal.
            boolean collectThreat = ZipsStatistics.getInstance(
                    ZDetectionInternal.getAppContext()).getCollectStat(threatType);
            // Is this a threat to collect statistics?
            if (!collectThreat) {
                String logStr = "Shouldn't collect: " + threatType.name() + " not reporting.";
                // For a threat type that is not collected, each currently active threat of that
                // type is marked mitigated and then deleted, so none stays active locally while
                // the event itself is dropped.
                for (Threat threat : ThreatUtil.getActiveThreats(threatType)) {
                    logStr = "\tMitigating - " + threat.getThreatUUID();
                    // Marked mitigated before deletion, so the mitigation runs while the threat
                    // record still exists.
                    threat.setMitigated(ZDetectionInternal.getAppContext());
                    ThreatUtil.deleteThreat(ZDetectionInternal.getAppContext(), threat);
                }
                // Returning here means a non-collected threat event never reaches notifyEventObj.
                return;
            }
        }

        // Same envelope as the internal overload, but with header type ZIPS_EVENT and the payload
        // in the zips-event slot.
        zEvent commandEvent = zEvent
                .newBuilder()
                .setHeader(
                        zEventHeader.newBuilder()
                                .setType(event_type.ZIPS_EVENT)
                                .setZipsEvent(eventType).build()).setZipsEvent(event)
                .build();
        notifyEventObj(commandEvent);
    }

    public static void notifyZipsCommand(
            ZipsInternal.zips_command_names commandType, 
            ZipsInternal.zIPSCommand command) {
        // Wraps the internal command in a zCommand whose header type ZIPS_INTERNAL_COMMAND tells
        // the native side which payload field to read.
        zCommand camCommand = zCommand
                .newBuilder()
                .setHeader(
                        zCommandHeader.newBuilder()
                                .setType(command_type.ZIPS_INTERNAL_COMMAND)
                                .setCommandId("")
                                .setZipsInternalCommand(commandType).build())
                .setZipsInternalCmd(command).build();
        notifyCommandObj(camCommand);
    }

    /**
     * Runner Event
     * 
     * Handles an internal event received as serialized bytes.
     * 
     * @param eventBytes the serialized event
     */
    public static void runnerEvent(byte[] eventBytes) {
        ZLog.i("[*] Received an event", "bytes", eventBytes.length);
        try {
            // Decoding failures and any exception thrown by the dispatcher land in the catch
            // below, so a bad event is logged and dropped instead of propagating to the caller.
            ZEventHelper event = ZEventHelper.getEventHelper(eventBytes);
            ZLog.i("[*] " + event.getZipsInternalEvent());
            // Passes both the internal event name and the second accessor value from the helper to
            // the dispatcher, along with the app context.
            eventInterpreter.dispatchInternalEvent(
                    ZDetectionInternal.getAppContext(),
                    event.getZipsInternalEvent(), event.getZipsInternalEvent2());
        } catch (Exception e) {
            ZLog.e("runnerEvent: can't handle event=" + e);
            return;
        }
    }

    /**
     * Zcloud command. Handles a command received from the cloud.
     *
     * @param commandBytes the serialized command
     */
    public static void cloudCommand(byte[] commandBytes){
        ZLog.i("[*] Received a command from the cloud", "bytes", commandBytes.length);
        try {
            // Any parse or handling exception is caught below, logged and swallowed, so the caller
            // never sees an error.
            CommandHelper command = CommandHelper.getCommandHelper(commandBytes);
            // Only ZIPS_COMMAND and GENERIC_COMMAND are dispatched; any other command type matches
            // no case and the method simply returns.
            switch (command.getCommandType()) {
                case ZIPS_COMMAND:
                    ZLog.i("Received Zips Command", "type", command.getZipsCommand());
                    // ZIPS commands also pass their command id, which generic commands do not.
                    commandInterpreter.handleZipsCommand(
                            ZDetectionInternal.getAppContext(),
                            command.getZipsCommand(),
                            command.getZipsCmd(),
                            command.getCommandId());
                    break;
                case GENERIC_COMMAND:
                    ZLog.i("Received Generic Command", "type", command.getGenericType());
                    commandInterpreter.handleGeneralCommand(
                            ZDetectionInternal.getAppContext(),
                            command.getGenericType(),
                            command.getGeneralCmd());
                    break;
            }
        } catch (Exception exception) {
            ZLog.e("cloudCommand: can't handle command=" + exception);
            return;
        }
    }

    /**
     * Return package name for a uid
     * @param uid the uid to look up
     * @return the package name, or an empty string if the uid is unknown
     */
    public static String getPackageNameFromUid(int uid) {
        String pkgName = "";
        // A null result means the package manager knows no name for this uid, and the empty
        // initial value is returned.
        String nameForUid = ZDetectionInternal.getAppContext().getPackageManager().getNameForUid(uid);
        if (nameForUid == null) {
            return pkgName;
        }

        // Splits on colons; for example "alpha" yields one part and is returned whole, while
        // "alpha:beta" yields two parts and "beta" is returned. With more colons only the second
        // part is returned.
        String pkgNameArray[] = nameForUid.split("\\:");
        // TODO: FIND A BETTER WAY TO GET PACKAGE NAME
        // we expect pkgNameArray[1] == packageName
        // If there is no second part, will return the content of the array pkgNameArray[0]
        pkgName = (pkgNameArray.length > 1 ? pkgNameArray[1] : pkgNameArray[0]);
        return pkgName;
    }

    /**
     * Return the APK path of a package
     * @param pkgNameBytes the package name as UTF-8 bytes
     * @return the APK path, or null if it can't be determined
     */
    public static String getPkgPath(byte[] pkgNameBytes){
        String apkPath = null;

        try {
            // Decodes the bytes as UTF-8; if the conversion throws, apkPath stays null and null is
            // returned after logging.
            String pkgName = new String(pkgNameBytes, "UTF-8");
            apkPath = ApkUtil.getApkPath(pkgName);
        } catch (UnsupportedEncodingException e) {
            ZLog.e("getPkgName: can't get pkg path=" + e.getMessage());
        }

        ZLog.i("getPkgPath=" + apkPath);

        return apkPath;
    }

    /**
     * Verifies if installed app is system apk or not
     * @param uuidBytes the package name as UTF-8 bytes
     * @return true if the package is treated as a system app
     */
    public static boolean isSystemApp(byte[] uuidBytes) {
        String packageName;
        try {
            // If decoding fails the name becomes null, and the method falls through to return
            // false.
            packageName = new String(uuidBytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            ZLog.e("isSystemApp: can't get package name=" + e.getMessage());
            packageName = null;
        }
        ZLog.i("[*] isSystemApp : checking package name : " + packageName);
        if (packageName != null) {
            // These two shared-uid names are accepted as system without consulting ApkUtil.
            if (packageName.equals("android.uid.system")
                    || packageName.equals("com.google.uid.shared")) {
                return true;
            }

            // The app's own package is also reported as a system app.
            if (packageName.equals(ZDetectionInternal.getAppContext().getPackageName())) {
                return true;
            }

            // Any other name is decided by ApkUtil using the app context.
            return ApkUtil.isSystemApp(ZDetectionInternal.getAppContext(), packageName);
        }

        return false;
    }

    private static void info(String msg) {
        ZLog.i("Zcloud", msg);
    }

}
