package com.prinevia.zdetection.api.v1.dangerzone;

import java.util.Date;

/**
 * A Wi-Fi access point on the danger zone map, with the attacks reported near it.
 */
public interface DangerZonePoint {

    String getBssid();

    String getCapabilities();

    int getCriticalCount();

    int getElevatedCount();

    String getId();

    Date getLastAttackDate();

    double getLat();

    double getLng();

    String getSsid();

    boolean isDangerous();

    boolean isInScanList();

    boolean isOpen();
}
