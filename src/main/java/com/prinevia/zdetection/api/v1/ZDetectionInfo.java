package com.prinevia.zdetection.api.v1;

/**
 * Details of the detection engine's setup: ids, licence, server and the dates of the downloaded
 * policies and databases.
 */
public interface ZDetectionInfo {

    String accessPointDownloadDate();

    String customerName();

    String deviceID();

    String license();

    String mdmID();

    String phishingClassifierDownloadDate();

    boolean phishingClassifierEnabled();

    String phishingDBDate();

    String phishingDBRevisionNumber();

    float phishingThreshold();

    String privacyPolicyDate();

    String serverName();

    String threatPolicyDate();

    String whitelistCertsDate();

    String z9DownloadDate();
}
