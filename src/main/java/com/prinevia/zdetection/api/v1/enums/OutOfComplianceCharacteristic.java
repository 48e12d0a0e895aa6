package com.prinevia.zdetection.api.v1.enums;

import android.content.Context;

import com.prinevia.zdetection.internal.ZDetectionInternal;

import gov.nyc.zips.R;

/**
 * Reason an app breaks the organisation's app policy. The cloud sends it by number (the ordinal);
 * numbers without a constant become UNKNOWN.
 */
public enum OutOfComplianceCharacteristic {
    UNKNOWN(R.string.unknown);

    private final int stringId;

    OutOfComplianceCharacteristic(int stringId) {
        this.stringId = stringId;
    }

    public static OutOfComplianceCharacteristic fromValue(int value) {
        OutOfComplianceCharacteristic[] characteristics = values();
        if (value >= 0 && value < characteristics.length) {
            return characteristics[value];
        }
        return UNKNOWN;
    }

    /**
     * A null context reads the text through the engine's application context.
     */
    public String getLocalizedString(Context context) {
        if (context == null) {
            context = ZDetectionInternal.getAppContext();
        }
        return context.getString(stringId);
    }
}
