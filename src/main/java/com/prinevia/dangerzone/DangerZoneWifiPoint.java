/*
 * Models one Wi-Fi access point in a danger-zone list. Its identity and location strings are fixed
 * at construction, and package code adds attack tallies through addDetail. Each call adds its
 * threat count to the total and, by the severity the threat response manager reports, to the
 * elevated or critical tally. Once the point counts as dangerous, the call also parses the attack
 * time and keeps the newest. isDangerous combines the flag set through setDangerous with those
 * tallies.
 */
package com.prinevia.dangerzone;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZonePoint;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zlog.ZLog;

import java.text.SimpleDateFormat;
import java.util.Date;

/*
 * DangerZone Wi-Fi point that also tracks attack counts, the last attack
 * date and whether the point is dangerous.
 */
public class DangerZoneWifiPoint implements DangerZonePoint {
    // injected fields
    private String ssid;
    private String bssid;
    private String capabilities;
    private String id;
    private String lat;
    private String lng;
    private boolean open;
    private boolean inScanList;

    /*
     * Accumulated attack state for this point.
     */
    private int totalCount = 0;
    private int elevatedCount = 0;
    private int criticalCount = 0;
    private Date lastAttackDate = null;
    private boolean dangerous = false;

    /*
     * Adds attack details to the counters and keeps the latest attack date.
     */
    /* package */ void addDetail(int threatCount, String attackDate, String threatType, int threatId) {
        log("\taddDetail: count=" + threatCount + " time=" + attackDate + " threat=" + ThreatType.getThreatType(threatId));

        totalCount += threatCount;
        // Severity is looked up per check: IMPORTANT goes to elevated, CRITICAL to critical, and
        // any other severity only raises the total.
        if (isImportantThreat(threatId)) {
            elevatedCount += threatCount;
        } else if (isCriticalThreat(threatId)) {
            criticalCount += threatCount;
        }
        // Counts are updated first, so a positive IMPORTANT or CRITICAL detail passes this check
        // in the same call. Otherwise a date is recorded only if setDangerous(true) came earlier.
        if (isDangerous()) {
            try {
                Date d;
                try {
                    // A purely numeric string is read as epoch milliseconds; anything else falls
                    // through to the ISO pattern below.
                    d = new Date(Long.parseLong(attackDate));
                } catch (NumberFormatException nfe) {
                    /*
                     * Attack dates come either as epoch milliseconds or as
                     * ISO 8601 strings.
                     */
                    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
                    log("\tParsing with SimpleDateFormat: " + attackDate);
                    d = sdf.parse(attackDate);
                }
                // Only a strictly later date replaces the stored one, so details arriving out of
                // order still leave the newest.
                if (lastAttackDate == null || d.after(lastAttackDate)) {
                    lastAttackDate = d;
                }
            } catch (Exception e) {
                log("\tException: " + e);
                // When neither format parses, the current time is stored, replacing any stored
                // date whether or not it was later.
                lastAttackDate = new Date(System.currentTimeMillis());
            }
        }
    }

    /* package */ void setDangerous(boolean dangerous) {
        this.dangerous = dangerous;
    }

    private boolean isImportantThreat(int threatId) {
        return ZDetectionInternal.getThreatResponseManager().getThreatSeverity(threatId) == ThreatSeverity.IMPORTANT;
    }

    private boolean isCriticalThreat(int threatId) {
        return ZDetectionInternal.getThreatResponseManager().getThreatSeverity(threatId) == ThreatSeverity.CRITICAL;
    }

    /* package */ DangerZoneWifiPoint(String ssid, String bssid, String capabilities, String id, String lat, String lng, boolean open, boolean inScanList) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.capabilities = capabilities;
        this.id = id;
        this.lat = lat;
        this.lng = lng;
        this.open = open;
        this.inScanList = inScanList;
    }

    /* package */ static void log(String s) {
        ZLog.i("DangerZoneWifiPoint: " + s);
    }

    /*
     * Values supplied at construction.
     */
    @Override
    public String getSsid() {
        return ssid;
    }

    @Override
    public String getBssid() {
        return bssid;
    }

    @Override
    public String getCapabilities() {
        return capabilities;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public double getLat() {
        // The string is parsed on every call, so a null or non-numeric latitude throws here rather
        // than at construction.
        return Double.valueOf(lat);
    }

    @Override
    public double getLng() {
        return Double.valueOf(lng);
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public boolean isInScanList() {
        return inScanList;
    }

    /*
     * Accumulated attack state.
     */
    @Override
    public int getElevatedCount() {
        return elevatedCount;
    }

    @Override
    public int getCriticalCount() {
        return criticalCount;
    }

    @Override
    public boolean isDangerous() {
        // The explicit flag wins; otherwise any positive tally counts, e.g. elevated 0 and
        // critical 2 gives true.
        boolean isDangerous = dangerous;
        if (!isDangerous) {
            if (elevatedCount > 0) {
                isDangerous = true;
            } else if (criticalCount > 0) {
                isDangerous = true;
            }
        }
        return isDangerous;
    }

    @Override
    public Date getLastAttackDate() {
        return lastAttackDate;
    }

    @Override
    public String toString() {
        // Before any date is recorded, getLastAttackDate is null and prints as "null".
        return "DangerZoneWifiPoint: [" + ssid + "," + bssid + "," + capabilities + "," + id + ",elevated=" + elevatedCount + ",critical=" + criticalCount + " lastAttack=" + getLastAttackDate() + "]";
    }
}
