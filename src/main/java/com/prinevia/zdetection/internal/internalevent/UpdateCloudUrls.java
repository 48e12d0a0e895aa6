package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;

import com.prinevia.zdetection.internal.handlers.EventHandler;
import com.prinevia.zdetection.utils.ZDetectionUrls;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

/**
 * Stores the service URLs native sends, under the keys the settings commands use; URLs not in the
 * event keep their value.
 */
public class UpdateCloudUrls implements EventHandler {

    @Override
    public ZipsInternal.zips_event_names forEvent() {
        return ZipsInternal.zips_event_names.EVENT_UPDATE_CLOUD_URLS;
    }

    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent event, String miniTrace) {
        ZLog.i("Running command: Update cloud urls");
        ZipsInternal.zEventUpdateCloudUrls urls = event.getActionUpdateCloudUrls();
        if (urls.hasPhishingDbUrl()) {
            ZDetectionUrls.setUrl("PHISHING_DB_URL", urls.getPhishingDbUrl());
        }
        if (urls.hasSiteInsightUrl()) {
            ZDetectionUrls.setUrl("STAT_SITEINSIGHT_URL", urls.getSiteInsightUrl());
        }
        if (urls.hasDangerZoneUrl()) {
            ZDetectionUrls.setUrl("STAT_DANGERZONE_URL", urls.getDangerZoneUrl());
        }
        if (urls.hasAppRiskUrl()) {
            ZDetectionUrls.setUrl("APPRISK_URL", urls.getAppRiskUrl());
        }
    }
}
