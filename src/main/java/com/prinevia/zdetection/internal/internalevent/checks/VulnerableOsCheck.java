package com.prinevia.zdetection.internal.internalevent.checks;

import android.content.Context;

import com.prinevia.zdetection.ThreatEventBuilder;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

/**
 * Reports ANDROID_NOT_UPDATED while the stored verdict of VulnerableOsCommand says the OS is
 * vulnerable and no such threat is active.
 */
public class VulnerableOsCheck extends VulnerabilityCheck {

    @Override
    public ThreatType getThreatType() {
        return ThreatType.ANDROID_NOT_UPDATED;
    }

    // File and key as written by VulnerableOsCommand.
    protected boolean isVulnerable(Context context) {
        return context.getSharedPreferences("vulnerable_os", Context.MODE_PRIVATE).getBoolean("vulnerable_os", false);
    }

    @Override
    protected void performCheck(Context context, ZipsInternal.zIPSEvent event) {
        if (isVulnerable(context) && ThreatUtil.getActiveThreats(getThreatType()).isEmpty()) {
            Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED,
                    ThreatEventBuilder.buildThreatEvent(getThreatType().getValue()));
        }
    }
}
