/*
 * Applies an app-settings update command from the server to local state. handle takes the settings
 * message from the command and passes it through the detection-state, DangerZone, Cogito and
 * AppRisk setters in turn, then handles the site-insight, phishing and threat-URL fields itself.
 * Results are stored in three places: settings rows of the detection content provider, flags and
 * values in ZipsStatistics, and named URLs in ZDetectionUrls. Most nonempty service URLs are also
 * added to the VPN whitelist. Every method advances the two static counters, which all instances
 * share.
 */
package com.prinevia.zdetection.internal.zipscmd;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.prinevia.zdetection.api.v1.enums.ZConfigs;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.internal.DetectionManager;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.handlers.CommandHandler;
import com.prinevia.zdetection.utils.ZDetectionUrls;
import com.prinevia.zdetection.utils.ZVpnSettings;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import nl.qbusict.cupboard.CupboardFactory;

public class AppSettingsUpdateHandler implements CommandHandler {
    // Rolling counters; their parity selects a branch in several methods.
    private static int primaryCounter;
    private static int secondaryCounter = 1;

    /**
     * Turns AppRisk lookup on only when the message has the enabled flag, that flag is true, and a
     * nonempty prefix URL is present. Any other case clears the stored URL to an empty string and
     * sets the enabled stat to false. For example, enabled=true with an empty URL still takes the
     * disabled path.
     */
    private void setAppRiskConfig(Context context, ZipsZcloud.zCommandUpdateAppSettings data) {
        logUpdate("\tsetAppRiskConfig: ");
        // Leaving the applied block skips the disabling step below. Leaving the disabled block, or
        // falling out of the checks, runs that step.
        applied:
        {
            disabled:
            {
                if (data.hasAppRiskLookupEnabled()) {
                    int i = primaryCounter + 7;
                    secondaryCounter = i % 128;
                    if (data.getAppRiskLookupEnabled()) {
                        int i2 = primaryCounter + 35;
                        secondaryCounter = i2 % 128;
                        if (i2 % 2 == 0) {
                            boolean hasPrefixUrl = data.hasAppRiskLookupPrefixUrl();
                            int length = ((Object[]) null).length;
                            if (!hasPrefixUrl) {
                                break disabled;
                            }
                        } else if (!data.hasAppRiskLookupPrefixUrl()) {
                            break disabled;
                        }
                        // A URL that is present but empty fails this test and falls out of the
                        // nested ifs into the disabling step.
                        if (!TextUtils.isEmpty(data.getAppRiskLookupPrefixUrl())) {
                            logUpdate("\tAppRisk URL: " + data.getAppRiskLookupPrefixUrl());
                            StringBuilder stringBuilder = new StringBuilder();
                            stringBuilder.append("\tAppRisk ENABLED: ");
                            // Recomputes the enabled flag only for the log line. Both checks have
                            // already passed at this point, so the line reports true.
                            boolean z = false;
                            if (data.hasAppRiskLookupEnabled()) {
                                int i3 = secondaryCounter + 51;
                                primaryCounter = i3 % 128;
                                if (data.getAppRiskLookupEnabled()) {
                                    int i5 = secondaryCounter + 89;
                                    primaryCounter = i5 % 128;
                                    int i7 = primaryCounter + 87;
                                    secondaryCounter = i7 % 128;
                                    z = true;
                                }
                            }
                            if (!z) {
                                int i3 = secondaryCounter + 109;
                                primaryCounter = i3 % 128;
                            }
                            stringBuilder.append(z);
                            logUpdate(stringBuilder.toString());
                            // Stores the URL, sets the stat and whitelists the host for the VPN,
                            // then jumps past the disabling step.
                            ZDetectionUrls.setUrl("APPRISK_URL", data.getAppRiskLookupPrefixUrl());
                            ZipsStatistics.setBooleanStat("STAT_APPRISK_ENABLED", true);
                            ZVpnSettings.addWhitelistedPrineviaUrl(data.getAppRiskLookupPrefixUrl());
                            break applied;
                        }
                    }
                }
            }
            // Reached when the flag is missing or false, or when the URL is missing or empty.
            logUpdate("\tNo URL or AppRisk is set to disabled.");
            ZDetectionUrls.setUrl("APPRISK_URL", "");
            ZipsStatistics.setBooleanStat("STAT_APPRISK_ENABLED", false);
            int i7 = primaryCounter + 39;
            secondaryCounter = i7 % 128;
        }
        int i8 = secondaryCounter + 49;
        primaryCounter = i8 % 128;
        if (i8 % 2 != 0) {
            int i9 = 71 / 0;
        }
    }

    /**
     * Copies the Cogito enabled flag and threshold into stats with no presence check, so both are
     * written on every update, unlike the AppRisk fields.
     */
    private void setCogitoConfig(ZipsZcloud.zCommandUpdateAppSettings data) {
        logUpdate("\tsetCogitoConfig: ");
        logUpdate("\t\tEnabled=" + data.getCogitoEnabled());
        logUpdate("\t\tThreshold=" + data.getCogitoThreshold());
        ZipsStatistics.setBooleanStat("STAT_COGITO_ENABLED", data.getCogitoEnabled());
        ZipsStatistics.setStat("STAT_COGITO_THRESHOLD", data.getCogitoThreshold());
        int i = primaryCounter + 65;
        secondaryCounter = i % 128;
    }

    /**
     * Writes each message at info level with a fixed prefix, so every line from this handler can
     * be picked out in the log.
     */
    private static void logUpdate(String msg) {
        ZLog.i("UpdateAppSettings: " + msg);
        int i = primaryCounter + 101;
        secondaryCounter = i % 128;
    }

    /**
     * Always records the DangerZone enabled stat. The stored URL is replaced and whitelisted only
     * when the message carries a nonempty one, so an empty URL leaves any earlier value in place.
     */
    private void setDangerZoneConfig(Context context, ZipsZcloud.zCommandUpdateAppSettings data) {
        int i;
        logUpdate("\tsetDangerZoneConfig: " + data.getDangerzoneEnabled());
        ZipsStatistics.setBooleanStat("STAT_DANGERZONE_ENABLED", data.getDangerzoneEnabled());
        if (!TextUtils.isEmpty(data.getDangerZonePrefixUrl())) {
            int i2 = primaryCounter + 57;
            secondaryCounter = i2 % 128;
            if ((i2 % 2 == 0 ? '-' : 'P') != '-') {
                ZDetectionUrls.setUrl("STAT_DANGERZONE_URL", data.getDangerZonePrefixUrl());
                ZVpnSettings.addWhitelistedPrineviaUrl(data.getDangerZonePrefixUrl());
            } else {
                ZDetectionUrls.setUrl("STAT_DANGERZONE_URL", data.getDangerZonePrefixUrl());
                ZVpnSettings.addWhitelistedPrineviaUrl(data.getDangerZonePrefixUrl());
                i2 = 97 / 0;
            }
        } else {
            logUpdate("\tDangerZone url is empty");
            i = secondaryCounter + 35;
            primaryCounter = i % 128;
        }
        int i3;
        // Only the enabled case marks location as required and asks for fine location permission.
        // A later update with DangerZone disabled does not clear STAT_LOCATION_REQUIRED here.
        if (data.getDangerzoneEnabled()) {
            i3 = primaryCounter + 1;
            secondaryCounter = i3 % 128;
            ZipsStatistics.setBooleanStat("STAT_LOCATION_REQUIRED", true);
            ZDetectionInternal.notifyPermissionsRequired("android.permission.ACCESS_FINE_LOCATION");
            i3 = secondaryCounter + 41;
            primaryCounter = i3 % 128;
        }
        i = primaryCounter + 29;
        secondaryCounter = i % 128;
        if (i % 2 == 0) {
            int length = ((Object[]) null).length;
        }
    }

    /**
     * Writes the detection engine state and its origin as two settings rows. Each row is addressed
     * by appending the config's text key to the provider's settings URI and is updated with no
     * selection. A disabled state stores 0. The origin row stores 1 for a local change and 0 when
     * fromZipsServer is true, so handle, which passes true, marks the state as set by the server.
     */
    public void setDetectionStateConfig(Context context, boolean enabled, boolean fromZipsServer) {
        logUpdate("\tsetDetectionStateConfig: enabled=" + enabled + "\tfromServer=" + fromZipsServer);
        ContentValues detectionValues = new ContentValues();
        int i;
        if (enabled) {
            i = primaryCounter + 73;
            secondaryCounter = i % 128;
            detectionValues.put("value", (i % 2 == 0) ? Integer.valueOf(0) : Integer.valueOf(1));
            i = secondaryCounter + 13;
            primaryCounter = i % 128;
        } else {
            detectionValues.put("value", Integer.valueOf(0));
        }
        Uri.Builder settingsBuilder = ZDetectionProvider.getContentUriSettings(context).buildUpon();
        settingsBuilder.appendPath(ZConfigs.DETECTION_ENGINE_STATE.getTextKey());
        CupboardFactory.cupboard().withContext(context).update(settingsBuilder.build(), detectionValues, null);
        ContentValues modifiedFromValues = new ContentValues();
        if (!fromZipsServer) {
            modifiedFromValues.put("value", Integer.valueOf(1));
            i = primaryCounter + 77;
            secondaryCounter = i % 128;
        } else {
            i = secondaryCounter + 67;
            primaryCounter = i % 128;
            modifiedFromValues.put("value", Integer.valueOf(0));
            i = primaryCounter + 37;
            secondaryCounter = i % 128;
        }
        Uri.Builder modifiedFromBuilder = ZDetectionProvider.getContentUriSettings(context).buildUpon();
        modifiedFromBuilder.appendPath(ZConfigs.DETECTION_MODIFIED_FROM.getTextKey());
        CupboardFactory.cupboard().withContext(context).update(modifiedFromBuilder.build(), modifiedFromValues, null);
    }

    /**
     * Returns the update-app-settings command name that this handler is tied to.
     */
    @Override
    public ZipsZcloud.zips_command_names forCommand() {
        ZipsZcloud.zips_command_names commandName;
        int i = primaryCounter + 21;
        secondaryCounter = i % 128;
        if (i % 2 == 0) {
            commandName = ZipsZcloud.zips_command_names.COMMAND_UPDATE_APP_SETTINGS;
            int length = ((Object[]) null).length;
        } else {
            commandName = ZipsZcloud.zips_command_names.COMMAND_UPDATE_APP_SETTINGS;
        }
        return commandName;
    }

    /**
     * Applies the fields in a fixed order: engine state first, then the feature setters, then the
     * URLs and phishing flags, and last the dynamic threat URL list.
     */
    @Override
    public void handle(Context context, ZipsZcloud.zIPSCommand cmd, String s) throws Exception {
        int i = secondaryCounter + 3;
        primaryCounter = i % 128;
        ZipsZcloud.zCommandUpdateAppSettings data = cmd.getUpdateAppSettings();
        logUpdate("handle()");
        setDetectionStateConfig(context, data.getDetectionEngineState(), true);
        setDangerZoneConfig(context, data);
        setCogitoConfig(data);
        setAppRiskConfig(context, data);
        // The site-insight URL is stored and whitelisted here, and whitelisted again below with
        // the other URLs. An empty one is only logged.
        if (!TextUtils.isEmpty(data.getSiteInsightPrefixUrl())) {
            ZDetectionUrls.setUrl("STAT_SITEINSIGHT_URL", data.getSiteInsightPrefixUrl());
            ZVpnSettings.addWhitelistedPrineviaUrl(data.getSiteInsightPrefixUrl());
        } else {
            logUpdate("\tSite Insight url is empty");
            i = secondaryCounter + 117;
            primaryCounter = i % 128;
        }
        // Each phishing field is copied only when present in the message, so an absent field keeps
        // its previous stat value.
        if (data.hasPhishingLocalClassifierDetection()) {
            ZipsStatistics.setBooleanStat("STAT_PHISHING_LOCAL_CLASSIFIER_DETECTION", data.getPhishingLocalClassifierDetection());
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("STAT_PHISHING_LOCAL_CLASSIFIER_DETECTION: enable=");
            stringBuilder.append(data.getPhishingLocalClassifierDetection());
            logUpdate(stringBuilder.toString());
        }
        if (data.hasPhishingEnabled()) {
            ZipsStatistics.setBooleanStat("STAT_PHISHING_CLASSIFIER_ENABLED", data.getPhishingEnabled());
            StringBuilder stringBuilder2 = new StringBuilder();
            stringBuilder2.append("STAT_PHISHING_CLASSIFIER_ENABLED: enable=");
            stringBuilder2.append(data.getPhishingEnabled());
            logUpdate(stringBuilder2.toString());
        }
        if (data.hasPhishingThreshold()) {
            ZipsStatistics.setStat("STAT_PHISHING_THRESHOLD", data.getPhishingThreshold());
            StringBuilder stringBuilder3 = new StringBuilder();
            stringBuilder3.append("STAT_PHISHING_THRESHOLD: threshold=");
            stringBuilder3.append(data.getPhishingThreshold());
            logUpdate(stringBuilder3.toString());
        }
        // The debug event reads the local-classifier flag without a presence check, so it logs
        // whatever the getter returns even when the field was absent.
        StringBuilder stringBuilder4 = new StringBuilder();
        stringBuilder4.append("Received App Settings Update: local classifier detection: ");
        stringBuilder4.append(data.getPhishingLocalClassifierDetection());
        ZDetectionInternal.getDebugLogger().logEvent(ZLogLevel.DEBUG, stringBuilder4.toString());
        // Whitelists the phishing DB, site-insight and MDM apps server URLs for the VPN, each only
        // when nonempty. The phishing DB URL is then also stored by name.
        if (!TextUtils.isEmpty(data.getPhishingDbUrl())) {
            i = primaryCounter + 109;
            secondaryCounter = i % 128;
            ZVpnSettings.addWhitelistedPrineviaUrl(data.getPhishingDbUrl());
        }
        if (!TextUtils.isEmpty(data.getSiteInsightPrefixUrl())) {
            i = primaryCounter + 83;
            secondaryCounter = i % 128;
            ZVpnSettings.addWhitelistedPrineviaUrl(data.getSiteInsightPrefixUrl());
        }
        if (!TextUtils.isEmpty(data.getZmdmAppsServer())) {
            ZVpnSettings.addWhitelistedPrineviaUrl(data.getZmdmAppsServer());
        }
        if (!TextUtils.isEmpty(data.getPhishingDbUrl())) {
            logUpdate("\tPhishingDbUrl: " + data.getPhishingDbUrl());
            ZDetectionUrls.setUrl("PHISHING_DB_URL", data.getPhishingDbUrl());
            i = secondaryCounter + 93;
            primaryCounter = i % 128;
        }
        // Passes the whole dynamic threat URL list to the detection manager on every update,
        // whatever its size.
        DetectionManager.getInstance().setThreatUrls(data.getDynamicThreatUrlsList());
        i = secondaryCounter + 123;
        primaryCounter = i % 128;
        if (i % 2 != 0) {
            int length = ((Object[]) null).length;
        }
    }
}
