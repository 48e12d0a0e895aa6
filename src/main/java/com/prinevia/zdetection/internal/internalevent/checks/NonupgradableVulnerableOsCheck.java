package com.prinevia.zdetection.internal.internalevent.checks;

import android.content.Context;

import com.prinevia.zdetection.api.v1.ThreatType;

/**
 * Same check for VULNERABLE_NON_UPGRADEABLE_ANDROID_VERSION on the verdict stored by
 * NonUpgradeableOsCommand.
 */
public class NonupgradableVulnerableOsCheck extends VulnerableOsCheck {

    @Override
    public ThreatType getThreatType() {
        return ThreatType.VULNERABLE_NON_UPGRADEABLE_ANDROID_VERSION;
    }

    @Override
    protected boolean isVulnerable(Context context) {
        return context.getSharedPreferences("nonupgradable_vulnerable_os", Context.MODE_PRIVATE).getBoolean("nonupgradable_vulnerable_os", false);
    }
}
