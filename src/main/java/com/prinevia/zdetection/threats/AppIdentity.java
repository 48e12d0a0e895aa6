/*
 * Raw-typed Comparator that orders Threat objects by time through ThreatUtil.compareThreatTime;
 * any non-Threat argument throws ClassCastException.
 */
package com.prinevia.zdetection.threats;

import com.prinevia.zdetection.db.model.Threat;

import java.util.Comparator;

class AppIdentity implements Comparator {
    public static final AppIdentity INSTANCE = new AppIdentity();

    public AppIdentity() {}

    @Override
    public int compare(Object o1, Object o2) {
        return ThreatUtil.compareThreatTime((Threat) o1, (Threat) o2);
    }
}
