package com.prinevia.zips.zcloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.prinevia.zcloud.common.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.internal.internalevent.EventHelper;

import org.junit.Test;

public class ZEventHelperTest {

    @Test
    public void threatEventSurvivesSerialisationAndIsReadBack() throws Exception {
        ZipsZcloud.zIPSEvent threat = EventHelper.getZIPSEvent(new byte[] {1, 2, 3}, "http://a.example/x", "<html>");
        // Wrapped as com.prinevia.zips.Zcloud.notifyZipsEvent wraps a zips event for the console.
        Zcloud.zEvent event = Zcloud.zEvent.newBuilder()
                .setHeader(Zcloud.zEventHeader.newBuilder()
                        .setType(Zcloud.event_type.ZIPS_EVENT)
                        .setZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED).build())
                .setZipsEvent(threat)
                .build();
        byte[] bytes = ZEventHelper.toByteArray(event);

        Zcloud.zEvent back = Zcloud.zEvent.parseFrom(bytes);
        assertEquals(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, back.getHeader().getZipsEvent());
        ZipsZcloud.zEventThreatDetected detected = back.getZipsEvent().getThreatDetected();
        assertEquals(27, detected.getType()); // ThreatType.TRAFFIC_TAMPERING
        assertEquals("http://a.example/x", detected.getTamperedUrl());
        assertArrayEquals(new byte[] {1, 2, 3}, detected.getTamperedFile().toByteArray());

        // The same threat coming back from the native side as an internal report-attack event.
        Zcloud.zEvent internal = Zcloud.zEvent.newBuilder()
                .setHeader(Zcloud.zEventHeader.newBuilder()
                        .setType(Zcloud.event_type.ZIPS_INTERNAL_EVENT)
                        .setZipsInternalEvent(ZipsInternal.zips_event_names.EVENT_REPORT_ATTACK).build())
                .setZipsInternalEvent(ZipsInternal.zIPSEvent.newBuilder()
                        .setActionReportAttack(ZipsInternal.zEventReportAttack.newBuilder().setExternalThreat(detected)))
                .build();
        ZEventHelper helper = ZEventHelper.getEventHelper(ZEventHelper.toByteArray(internal));
        assertEquals(ZipsInternal.zips_event_names.EVENT_REPORT_ATTACK, helper.getZipsInternalEvent());
        assertEquals(detected, helper.getZipsInternalEvent2().getActionReportAttack().getExternalThreat());
    }
}
