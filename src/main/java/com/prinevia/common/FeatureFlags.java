package com.prinevia.common;

import com.prinevia.zdetection.SupportedFeatures;

/**
 * Features switched on by the threat response matrix; kept by {@link SupportedFeatures}.
 */
public class FeatureFlags {

    public enum Feature {
        CONSOLIDATED_MITIGATIONS(SupportedFeatures.FEATURE.CONSOLIDATED_MITIGATIONS);

        private final SupportedFeatures.FEATURE feature;

        Feature(SupportedFeatures.FEATURE feature) {
            this.feature = feature;
        }
    }

    public static boolean isEnabled(Feature feature) {
        return SupportedFeatures.isSupported(feature.feature);
    }
}
