/*
 * Answers ZDetectionInfo queries by reading each value at call time, holding only the Context and
 * caching nothing. Dates come from ZipsStatistics.formatDateStatistic with a statistic key, and
 * other statistics come from the typed getters by key, some with a fallback. Device ID, MDM ID,
 * license key and phishing database revision come from ZDetectionInternal, ConfigController and
 * Zcloud.
 */
package com.prinevia.zdetection.internal;

import android.content.Context;

import com.prinevia.config.ConfigController;
import com.prinevia.zdetection.api.v1.ZDetectionInfo;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.Zcloud;

/**
 *  Provides detection status information from the stored statistics
 */
public class ZDetectionInfoImpl implements ZDetectionInfo {
    /**
     * Set once by the constructor and passed on by every date, ID and license lookup.
     */
    private Context context;

    /**
     *  The context is needed to read the stored statistics
     */
    public ZDetectionInfoImpl(Context context) {
        this.context = context;
    }

    @Override
    public String accessPointDownloadDate()
    {
        return ZipsStatistics.formatDateStatistic(context,
                "STAT_AP_WHITELIST_UPDATE_DATE");
    }
    @Override
    public String customerName()
    {
        // Unlike the date methods, plain string statistics are read by key alone, without the
        // context.
        return ZipsStatistics.getStat("STAT_CUSTOMER_NAME");
    }
    @Override
    public String deviceID()
    {
        // Device and MDM IDs are delegated to static ZDetectionInternal methods that take the
        // context.
        return ZDetectionInternal.getDeviceId(context);
    }

    @Override
    public String license() {
        return ConfigController.getLicenseKey(context);
    }

    @Override
    public String mdmID()
    {
        return ZDetectionInternal.getMdmId(context);
    }

    @Override
    public String phishingClassifierDownloadDate()
    {
        return ZipsStatistics.formatDateStatistic(context, "");
    }

    @Override
    public boolean phishingClassifierEnabled()
    {
        // false is the default handed to getBooleanStat here, as 0f is for the phishing threshold
        // below.
        return ZipsStatistics.getBooleanStat("STAT_PHISHING_CLASSIFIER_ENABLED",false);
    }

    @Override
    public String phishingDBDate()
    {
        return ZipsStatistics.formatDateStatistic(context, "STAT_PHISHING_DB_UPDATE");
    }

    @Override
    public String phishingDBRevisionNumber()
    {
        // This reads from com.prinevia.zips.Zcloud, not from the stored statistics and not from
        // the zcloud.common Zcloud used by CommandInterpreter.
        return Zcloud.getPhishingDBRevisionNumber();
    }

    @Override
    public float phishingThreshold()
    {
        return ZipsStatistics.getFloatStat("STAT_PHISHING_THRESHOLD",0f);
    }

    @Override
    public String privacyPolicyDate()
    {
        return ZipsStatistics.formatDateStatistic(context, "STAT_PRIVACY_DOWNLOAD_DATE");
    }

    @Override
    public String serverName() {
        return ZipsStatistics.getStat("STAT_CURRENT_ACCEPTOR");
    }

    @Override
    public String threatPolicyDate()
    {
        return ZipsStatistics.formatDateStatistic(context,
                "STAT_TRM_DOWNLOAD_DATE");
    }
    @Override
    public String whitelistCertsDate()
    {
        return ZipsStatistics.formatDateStatistic(context, "STAT_CERT_UPDATE_DATE");
    }

    @Override
    public String z9DownloadDate()
    {
        return ZipsStatistics.formatDateStatistic(context,"");
    }
}
