package com.prinevia.config;

import java.math.BigInteger;

/**
 * Feature granted by the licence. The licence's "entitlements" value is a hexadecimal bit mask
 * ("0x..."); a feature is enabled when its bit is set there (ConfigController.isFeatureEnabled).
 */
public enum EntitlementFeature {
    DETECTION_ONLY_AFTER_LOGIN(0),
    RUN_APP_SCAN_LOCAL_ONLY(1);

    private final BigInteger mask;

    EntitlementFeature(int bit) {
        this.mask = BigInteger.ONE.shiftLeft(bit);
    }

    public BigInteger getMask() {
        return mask;
    }
}
