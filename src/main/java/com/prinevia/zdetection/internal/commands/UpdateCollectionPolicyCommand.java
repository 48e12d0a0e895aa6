/*
 * Applies a collection policy command from the cloud by turning each policy in it into privacy
 * statistics stored through ZipsStatistics. For each policy, a location accuracy setting is
 * recorded as STAT_PRIVACY_ACCURACY. The installed-apps bit of the policy's collectable mapping
 * sets the remote-scan or ZBLB-scan block flag, depending on the collection event type. Because
 * every policy writes to the same statistic keys, the last policy in the list that sets a key
 * decides its value. After the loop, the command records whether location is required, requests
 * fine location permission if it is, stores the policy id and download time, and submits a
 * rules-updated device event.
 */
package com.prinevia.zdetection.internal.commands;

import android.Manifest;
import android.content.Context;

import com.prinevia.zcloud.common.Zcloud;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.handlers.GeneralCommandHandler;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zdeviceevents.ZDeviceEvents;
import com.prinevia.zlog.ZLog;

import java.util.List;

public class UpdateCollectionPolicyCommand implements GeneralCommandHandler {

    private void logPolicy(String info) {
        ZLog.i("UpdateCollectionPolicy: " + info);
    }

    @Override
    public void handle(Context context, Zcloud.zGeneralCommand command, String miniTrace) {
        String name = command.getUpdateCollectionPolicy().getCollectionPolicyId();
        logPolicy("handle(): name=" + name);
        List<Zcloud.zCollectionPolicy> policyList = command.getUpdateCollectionPolicy().getDataCollectionPolicyList();
        logPolicy("\tPolicy count: " + policyList.size());
        // Becomes true once any policy specifies a location accuracy, and stays true after that;
        // an empty policy list leaves it false, so STAT_LOCATION_REQUIRED is then written as
        // false.
        boolean createAlias = false;
        for (Zcloud.zCollectionPolicy policy : policyList) {

            // Is location accuracy specified
            if (policy.hasLocationAccuracy()) {
                createAlias = true;
                logPolicy("\tPolicy: " + policy.getCollectableMapping() + " has location set.");

                // What kind of accuracy are we dealing with?
                if (policy.getLocationAccuracy() == Zcloud.zCollectionPolicy.location_type.CITY_LEVEL) {
                    logPolicy("\tLocation accuracy type: " + policy.getLocationAccuracy());
                    ZipsStatistics.setStat("STAT_PRIVACY_ACCURACY", "CITY");
                } else if (policy.getLocationAccuracy() == Zcloud.zCollectionPolicy.location_type.COUNTRY_STATE_LEVEL) {
                    logPolicy("\tLocation accuracy type: " + policy.getLocationAccuracy());
                    ZipsStatistics.setStat("STAT_PRIVACY_ACCURACY", "COUNTRY_STATE");
                } else if (policy.getLocationAccuracy() == Zcloud.zCollectionPolicy.location_type.STREET_LEVEL) {
                    logPolicy("\tLocation accuracy type: " + policy.getLocationAccuracy());
                    ZipsStatistics.setStat("STAT_PRIVACY_ACCURACY", "STREET");
                } else {
                    logPolicy("\tUnrecognized location accuracy type: " + policy.getLocationAccuracy());
                    ZipsStatistics.setStat("STAT_PRIVACY_ACCURACY", "UNKNOWN");
                }
            } else {
                logPolicy("\tPolicy: " + policy.getCollectableMapping() + " does NOT have location set.");
            }

            // Should we block remote scans, if the installed apps check is set to periodically?
            int bit = Zcloud.zCollectionPolicy.collectables.INSTALLED_APPS.getNumber();
            int mask = 0x1;
            // Shifts the mapping right by the INSTALLED_APPS enum number and keeps only the lowest
            // bit; for example, if that number were 2, a mapping of 6 (binary 110) gives 1 and a
            // mapping of 3 (binary 011) gives 0.
            bit = (policy.getCollectableMapping() >> bit) & mask;

            if (policy.getCollectionEventType() == Zcloud.zCollectionPolicy.event_type.PERIODICALLY) {
                logPolicy("\tPolicy: " + policy.getCollectableMapping() + " - STAT_BLOCK_REMOTE_SCAN? bit=" + bit);
                // A zero bit means installed apps are not in this policy's collectables, so the
                // block flag is set to true; policies with any other event type leave this
                // statistic as it was.
                boolean flag = (bit == 0);
                ZipsStatistics.setBooleanStat("STAT_BLOCK_REMOTE_SCAN", flag);
            }

            // Should we block ZBLB scans, if the installed apps check is set to at login?
            if (policy.getCollectionEventType() == Zcloud.zCollectionPolicy.event_type.AT_LOGIN) {
                logPolicy("\tPolicy: " + policy.getCollectableMapping() + " - STAT_BLOCK_ZBLB_SCAN? bit=" + bit);
                boolean flag = bit == 0 ? true : false;
                ZipsStatistics.setBooleanStat("STAT_BLOCK_ZBLB_SCAN", flag);
            }
        }

        // Mark location as required and request the permission, if necessary
        ZipsStatistics.setBooleanStat("STAT_LOCATION_REQUIRED", createAlias);
        if (createAlias) {
            ZDetectionInternal.notifyPermissionsRequired(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        // Record the policy name and download date in the statistics.
        ZipsStatistics.setStat("STAT_PRIVACY_NAME", name);
        // Stores the current epoch time in milliseconds, not a formatted date string.
        ZipsStatistics.setStat("STAT_PRIVACY_DOWNLOAD_DATE", System.currentTimeMillis());

        // Notify listeners that the rules were updated.
        ZDeviceEvents.getInstance().submit("com.prinevia.rules.updated");
    }

    @Override
    public Zcloud.generic_command_names forCommand() {
        return Zcloud.generic_command_names.COMMAND_UPDATE_COLLECTION_POLICY;
    }

}
