package com.prinevia.zdetection.api.v1;

import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;

/**
 * Reports a malicious website met by the user as a detected threat, with the URL as the suspected
 * URL of the host attack.
 */
public class ZThreatReporter {

    /**
     * The user went on to the malicious site.
     */
    public void maliciousUrlOpened(String url) {
        reportUrl(ThreatType.MALICIOUS_WEBSITE_OPENED, url);
    }

    /**
     * The user's browsing reached the malicious site and it was blocked.
     */
    public void maliciousUrlVisited(String url) {
        reportUrl(ThreatType.MALICIOUS_WEBSITE, url);
    }

    private void reportUrl(ThreatType threatType, String url) {
        ZipsZcloud.zEventThreatDetected threatDetected = ZipsZcloud.zEventThreatDetected.newBuilder()
                .setType(threatType.getValue())
                .setHostAttack(ZipsZcloud.zEventThreatDetected.zHostAttack.newBuilder().setSuspectedUrl(url))
                .build();
        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED,
                ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(threatDetected).build());
    }
}
