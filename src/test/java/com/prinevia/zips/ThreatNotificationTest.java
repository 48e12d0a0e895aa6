package com.prinevia.zips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zips.bus.BusHelper;
import com.prinevia.zips.bus.events.ThreatEvent;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.ui.ThreatPopupActivity;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.UUID;

/**
 * A threat the engine reports (internal event report-attack) reaches ZipsApp: a notification while the
 * app is in the background, the popup and a sticky ThreatEvent while it is showing.
 */
@RunWith(RobolectricTestRunner.class)
public class ThreatNotificationTest {
    private Application app;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE));
    }

    /** An ARP MITM attack whose threat response matrix entry asks to alert the user. */
    private static void reportArpAttack() {
        Console.internalEvent(ZipsInternal.zips_event_names.EVENT_REPORT_ATTACK, ZipsInternal.zIPSEvent.newBuilder()
                .setActionReportAttack(ZipsInternal.zEventReportAttack.newBuilder().setExternalThreat(
                        ZipsZcloud.zEventThreatDetected.newBuilder().setType(ThreatType.ARP_MITM.getValue())
                                .setThreatUuid(UUID.randomUUID().toString())
                                .addResponses(ZipsZcloud.response_type.ALERT_USER))));
    }

    @Test
    public void threatInTheBackgroundIsNotifiedUntilMitigated() throws Exception {
        reportArpAttack();
        FirstStartTest.settle();
        Notification notification = notifications.getNotification(ThreatType.ARP_MITM.getValue());
        assertEquals("ARP MITM", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        Console.internalEvent(ZipsInternal.zips_event_names.EVENT_SEND_MITIGATE_THREAT, ZipsInternal.zIPSEvent.newBuilder()
                .setActionSendMitigateThreat(ZipsInternal.zEventSendMitigateThreat.newBuilder()
                        .setThreatType(ThreatType.ARP_MITM.getValue())));
        FirstStartTest.settle();
        assertNull(notifications.getNotification(ThreatType.ARP_MITM.getValue()));
    }

    @Test
    public void threatWhileShowingOpensPopupAndReachesUiAsStickyThreatEvent() throws Exception {
        Robolectric.buildActivity(ZipsActivity.class).setup();
        FirstStartTest.settle();
        shadowOf(app).clearNextStartedActivities();
        BusHelper.removeSticky(ThreatEvent.class);

        reportArpAttack();
        ThreatEvent event = null;
        for (int i = 0; i < 40 && (event == null || event.getThreatState().getNetworkThreats().getActiveThreats().isEmpty()); i++) {
            FirstStartTest.settle();
            event = BusHelper.getSticky(ThreatEvent.class);
        }
        assertNotNull(event);
        assertEquals(ThreatType.ARP_MITM, event.getThreatState().getNetworkThreats().getActiveThreats().iterator().next().getThreatType());
        assertEquals(ThreatPopupActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(notifications.getNotification(ThreatType.ARP_MITM.getValue()));
    }
}
