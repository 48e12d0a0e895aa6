package com.prinevia.zdetection.api.v1.enums;

import android.content.Context;

import gov.nyc.zips.R;

/**
 * Group a threat type belongs to, as given by the threat response matrix.
 */
public enum ThreatCategory {
    NETWORK(R.string.network_based_threats),
    APPLICATION(R.string.app_based_threats),
    DEVICE(R.string.host_based_threats),
    UNKNOWN(R.string.unknown);

    private final int stringId;

    ThreatCategory(int stringId) {
        this.stringId = stringId;
    }

    public String getLocalizedString(Context context) {
        return context.getString(stringId);
    }
}
