/*
 * Turns a report-attack event into a stored Threat and applies the responses listed on it.
 * handle() builds the Threat from the event and runs shouldProcessThreat(), which filters only
 * suspected-APK threats. An accepted threat is inserted through the content provider and announced
 * with its new Uri. Its responses then run in order: Android-side actions through the abstract
 * template methods, skipped as a group when BLOCK_ANDROID_ACTIONS is listed, then Knox actions,
 * which run regardless of that flag. Last, website threats are marked mitigated and
 * ThreatUtil.trimMitigatedThreats is called for the threat's type with a count of 10.
 */
package com.prinevia.zdetection.internal.internalevent;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.prinevia.zdetection.AppResources;
import com.prinevia.zdetection.WifiHelper;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ThreatResponse;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.handlers.EventHandler;
import com.prinevia.zdetection.knox.KnoxManager;
import com.prinevia.zdetection.service.ZVpnService;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

import java.io.File;
import java.util.List;

import nl.qbusict.cupboard.CupboardFactory;

/**
 * Subclasses supply the platform actions through the five abstract methods, and handle() decides
 * which of them to call from the threat's response list.
 */
public abstract class AttackReportHandler implements EventHandler {

    //region Logging
    private static void logMessage(String message, Object... args) {
        // Every handler log line gets the "ReportAttack: " prefix, and any format args are passed
        // through unchanged.
        ZLog.i("ReportAttack: " + message, args);
    }
    //endregion

    // Template methods
    abstract void prepareReport(Context context);
    /**
     * pid is -1 when the event carried no host-attack data, so implementations must cope with a
     * missing process id.
     */
    abstract void killProcess(Context context, String packageName, int pid);
    abstract void disableBluetooth();
    public abstract void blockUnsecuredTraffic(Context context, Threat threat);
    /**
     * Called only for the NETWORK_SINKHOLE response, and only when BLOCK_ANDROID_ACTIONS is
     * absent.
     */
    abstract public void onThreatDetected(Context context, Threat threat);

    @Override
    public ZipsInternal.zips_event_names forEvent() {
        // Ties this handler to EVENT_REPORT_ATTACK, so handle() receives only report-attack
        // events.
        return ZipsInternal.zips_event_names.EVENT_REPORT_ATTACK;
    }

    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent event, String attackSourceInternalId) throws Exception {


        ZipsInternal.zEventReportAttack reportAttack = event.getActionReportAttack();
        // The SSID is read before any response runs, so KNOX_BLOCK_WIFI_SSID later targets the
        // network that was current when the report arrived.
        String currentSSID = WifiHelper.getCurrentSSID(context);
        // -1 marks "no pid"; it stays -1 unless the external threat has a host attack.
        int processPid = -1;
        if(reportAttack.getExternalThreat().hasHostAttack()){
            processPid = reportAttack.getExternalThreat().getHostAttack().getProcessPid();
        }

        Threat threat = Threat.create(context, reportAttack);
        String packageName =  threat.getPackageName();

        logMessage("handle():");
        logMessage("\tUUID: " + threat.getThreatUUID());
        logMessage("\tType: " + threat.getThreatType().name());
        logMessage("\tCategory: " + threat.getThreatCategory().name());
        logMessage("\tSeverity: " + threat.getThreatSeverity().name());
        logMessage("\tAppName: " + threat.getAppName());
        logMessage("\tPackage: " + threat.getPackageName());

        // A rejected threat is never stored, announced or acted on, and the method simply returns.
        if (shouldProcessThreat(context, threat)) {
            // The insert yields the row Uri that notifyNewThreat receives together with the
            // threat.
            Uri threatUri = CupboardFactory.cupboard().withContext(context).
                    put(ZDetectionProvider.getContentUriThreats(context), threat);

            List<ThreatResponse> responseList = threat.getResponseList();
            for(ThreatResponse response : responseList) {
                logMessage("\tResponse: " + response.name());
            }

            ZDetectionInternal.notifyNewThreat(threatUri, threat);



            // BLOCK_ANDROID_ACTIONS suppresses only this inner block; the Knox responses and the
            // mitigation below still run.
            if (!responseList.contains(ThreatResponse.BLOCK_ANDROID_ACTIONS)) {
                if (responseList.contains(ThreatResponse.DISABLE_BLUETOOTH)) {
                    disableBluetooth();
                }

                if (responseList.contains(ThreatResponse.DISCONNECT_WIFI)) {
                    // The DISCONNECT_WIFI response is carried out by calling prepareReport().
                    prepareReport(context);
                }

                if (responseList.contains(ThreatResponse.KILL_PROCESS)) {
                    killProcess(context, packageName, processPid);
                }


                // Block using Network Sinkhole
                if (responseList.contains(ThreatResponse.NETWORK_SINKHOLE)) {
                    onThreatDetected(context, threat);

                }
                // Block using Traffic Tunneling
                if (responseList.contains(ThreatResponse.TUNNEL_UNSECURED_TRAFFIC)) {
                    //We need to check if the VPN was explicitly disabled by the user
                    //If it was, we will not tunnel traffic any longer
                    if (!ZipsStatistics.getBooleanStat("USER_VPN_TUNNEL_STATE", true)) {
                        if (ZVpnService.isRunning()) {
                            blockUnsecuredTraffic(context, threat);
                        } else {
                            logMessage("\tUser has disabled the VPN TUNNEL EXPLICITLY");
                            NotificationManager notificationManager =
                                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            if (notificationManager != null) {
                                Notification notification = ZDetectionInternal.
                                        getConfiguration().createThreatNotification(context,
                                        threat);
                                if (notification != null) {
                                    // The notification id is fixed, so a later post with the same
                                    // id replaces the earlier notification rather than adding
                                    // another.
                                    notificationManager.notify(AppResources.unsecured_wifi_network, notification);
                                }
                            }
                        }
                    } else {
                        blockUnsecuredTraffic(context, threat);
                    }
                }
            }



            //KNOX specific responses
            if (responseList.contains(ThreatResponse.KNOX_ACTION_NETWORK)) {
                logMessage("\tApplying KNOX Firewall to package " + packageName);
                // Unlike the BLOCK_ANDROID_ACTIONS group, each Knox response below is checked on
                // its own, and several can apply to one threat.
                KnoxManager.denyPackageTraffic(context, packageName);
            }
            if (responseList.contains(ThreatResponse.KNOX_BLOCK_ALL_NETWORK)) {
                logMessage("\tApplying KNOX_BLOCK_ALL_NETWORK threat response");
                KnoxManager.blockAllNetworkWithFirewall(context);
            }
            if (responseList.contains(ThreatResponse.KNOX_BLOCK_BLUETOOTH)) {
                logMessage("\tApplying KNOX_BLOCK_BLUETOOTH threat response");
                KnoxManager.blockAllBluetooth(context);
            }
            if (responseList.contains(ThreatResponse.KNOX_BLOCK_CELLULAR_DATA)) {
                logMessage("\tApplying KNOX_BLOCK_CELLULAR_DATA threat response");
                KnoxManager.blockCellularData(context);
            }
            if (responseList.contains(ThreatResponse.KNOX_BLOCK_PHONECALLS)) {
                logMessage("\tApplying KNOX_BLOCK_PHONECALLS threat response");
                KnoxManager.blockPhonecalls(context);
            }
            if (responseList.contains(ThreatResponse.KNOX_BLOCK_SMS)) {
                logMessage("\tApplying KNOX_BLOCK_SMS threat response");
                KnoxManager.blockSMS(context);
            }
            if (responseList.contains(ThreatResponse.KNOX_BLOCK_WIFI_SSID)) {
                logMessage("\tApplying KNOX_BLOCK_WIFI_SSID threat response for ssid " +
                        currentSSID);
                // Uses the SSID captured at the start of handle(), whatever WifiHelper returned
                // then.
                KnoxManager.blockWifiSSID(context, currentSSID);
            }
            if (responseList.contains(ThreatResponse.KNOX_DISABLE_APP)) {
                logMessage("\tApplying KNOX_DISABLE_APP threat response for package " + packageName);
                KnoxManager.disableApplication(context, packageName);
            }
            if (responseList.contains(ThreatResponse.KNOX_UNINSTALL_APP)) {
                 logMessage("\tApplying KNOX_UNINSTALL_APP threat response for package " + packageName);
                KnoxManager.uninstallApplication(context, packageName, false);
            }
            if (responseList.contains(ThreatResponse.KNOX_BLOCK_APP)) {
                logMessage("\tApplying KNOX_BLOCK_APP threat response" + packageName);
                KnoxManager.blockApp(context, packageName);
            }
            if (responseList.contains(ThreatResponse.KNOX_DATA_LOSS_PREVENTION)) {
                logMessage("\tApplying KNOX_DATA_LOSS_PREVENTION threat response" + packageName);
                KnoxManager.applyDataLossPreventionActions(context);
            }

            // Runs after every response has been applied, so marking a threat mitigated never
            // skips its responses.
            mitigateThreat(context, threat);
            // Trimming is scoped to this threat's type, so mitigated threats of other types are
            // not passed here.
            ThreatUtil.trimMitigatedThreats(context, threat.getThreatType(), 10);
        }
    }



    /**
     * Only MALICIOUS_WEBSITE and MALICIOUS_WEBSITE_OPENED threats are marked mitigated; every
     * other type is left as stored.
     */
    private void mitigateThreat(Context context, Threat threat) {
        //Malicious website threats are marked as mitigated
        if (threat.getThreatType() == ThreatType.MALICIOUS_WEBSITE ||
                threat.getThreatType() == ThreatType.MALICIOUS_WEBSITE_OPENED) {
            logMessage("Mitigating: " + threat.getThreatType().name());
            threat.setMitigated(context);
        }
    }




    //region Filter events that are safe to process
    private boolean shouldProcessThreat(Context context, Threat threat) {
        //Only suspected APK threats are filtered
        if (threat.threatInternalId == ThreatType.APK_SUSPECTED.getValue()) {

            // Only APK_SUSPECTED threats reach these checks, and all other types return true. A
            // suspected APK that is neither installed nor downloaded malware also falls through to
            // true.
            String packageName = threat.getPackageName();
            String packageSource = threat.getMalwareSource();

            logMessage("\tPackage: " + packageName);
            logMessage("\tSource: " + packageSource);
            logMessage("\tDetected Locally: " + threat.getDetectedLocally());
            logMessage("\tPath: " + threat.getMalwarePath());

            //Without a package name the threat can't be checked, ignore
            if (TextUtils.isEmpty(packageName)) {
                // An empty or null package name rejects the report, since the lists and the
                // duplicate lookup below all key on the package.
                logMessage("\tThreat for malware has no package value. Ignoring Report.");
                return false;
            }

            boolean isWhitelisted;
            isWhitelisted = ZDetectionInternal.isAppWhiteListed(packageName, true);
            boolean isBlacklisted = ZDetectionInternal.isAppBlackListed(packageName);

            logMessage("\twhitelisted: " + isWhitelisted);
            logMessage("\tblacklisted: " + isBlacklisted);

            // A blacklist entry overrides the whitelist. A package on both lists is processed, and
            // only a package that is whitelisted and not blacklisted is skipped.
            if (isWhitelisted && !isBlacklisted) {
                logMessage("\tThis apk is white listed. Don't process threat.");
                return false;
            }

            //Check if this is a duplicate threat
            String filePath = threat.getMalwarePath();
            // Looks up the newest stored suspected-APK threat with the same package and file path,
            // to serve as the duplicate baseline.
            Threat dupThreat = ThreatUtil.getLatestAppThreat(packageName, filePath, ThreatType.APK_SUSPECTED);
            logMessage("\tThreat exists: " + (dupThreat != null));
            // With no earlier threat the baseline is 0, so the time comparisons below pass for any
            // non-negative timestamp.
            long newThreatTime = (dupThreat != null) ? dupThreat.getAttackTime() : 0;
            logMessage("\tThreat time: " + ZipsStatistics.formatDate(context, newThreatTime));
            //Installed malware
            if (ThreatUtil.isInstalledMalware(threat)) {
                //Get the last install or update time of the app. The threat is processed only if
                // the latest stored threat is not newer than this time.
                boolean processThreat = true;
                try {
                    PackageManager pm = context.getPackageManager();
                    PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
                    // Taking the later of install and update time means a reinstall or an update
                    // both count as a newer copy of the app.
                    long lastUpdatedTime = Math.max(packageInfo.firstInstallTime, packageInfo.lastUpdateTime);
                    logMessage("\tAPK time: " + ZipsStatistics.formatDate(context, lastUpdatedTime));
                    // Example: a stored threat at 1000 and an app updated at 2000 gives 1000 <=
                    // 2000, so the threat is processed. A stored threat at 3000 is newer than the
                    // app, so it is skipped as a duplicate. Equal times are processed.
                    processThreat = newThreatTime <= lastUpdatedTime;
                    logMessage("\tProcess threat: " + processThreat);
                } catch (PackageManager.NameNotFoundException e) {
                    logMessage("\tAPK is no longer installed. Ignoring Report");
                    // If the package cannot be found, it was uninstalled after detection, so the
                    // report is dropped.
                    return false;
                }
                return processThreat;
            }
            //Downloaded malware only processed if its modification time is newer
            if (ThreatUtil.isDownloadedMalware(threat)) {
                File malwareFile = new File(threat.getMalwarePath());
                // A missing file means the download was removed, so the report is dropped rather
                // than compared.
                if (malwareFile.exists()) {
                    logMessage("\tAPK time: " + ZipsStatistics.formatDate(context, malwareFile.lastModified()));
                    // Same rule as for installed apps: the report is processed only if the stored
                    // threat is not newer than the file's last-modified time.
                    boolean processModified = newThreatTime <= malwareFile.lastModified();
                    logMessage("\tProcess threat: " + processModified);
                    return processModified;
                } else {
                    logMessage("\tAPK is no longer in downloads. Ignoring Report");
                    return false;
                }
            }
        }
        //All other threats can be processed
        return true;
    }
    //endregion
}
