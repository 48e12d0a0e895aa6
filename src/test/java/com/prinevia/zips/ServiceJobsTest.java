package com.prinevia.zips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.service.DetectionService;
import com.prinevia.zdetection.service.ZVpnService;
import com.prinevia.zdeviceevents.ListenerHandle;
import com.prinevia.zdeviceevents.ZDeviceEvents;

import gov.nyc.zips.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The engine's services with the app's detection configuration, as ZipsApp sets it up.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
    private Application app;
    private final ZipsDetectionConfiguration config = new ZipsDetectionConfiguration();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ZDetectionInternal.setAppContext(app);
        ZDetectionInternal.setConfiguration(config);
    }

    @Test
    public void detectionServiceStartsInTheForegroundWithItsNotification() {
        DetectionService.start(app);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DetectionService.class.getName(), started.getComponent().getClassName());

        DetectionService service = Robolectric.buildService(DetectionService.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(app.getString(R.string.notification_running),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(DetectionService.started);
    }

    @Test
    public void vpnServiceStartsAndStopsAndPostsItsTopics() throws Exception {
        List<String> heard = new CopyOnWriteArrayList<>();
        ListenerHandle started = ZDeviceEvents.getInstance().listen("com.prinevia.zvpn.started",
                (topic, payload, callback) -> heard.add(topic));
        ListenerHandle stopped = ZDeviceEvents.getInstance().listen("com.prinevia.zvpn.stopped",
                (topic, payload, callback) -> heard.add(topic));
        try {
            // created by the system when the app binds it
            ServiceController<ZVpnService> vpn = Robolectric.buildService(ZVpnService.class).create();
            assertTrue(ZVpnService.isRunning());
            Console.waitFor(() -> heard.contains("com.prinevia.zvpn.started"));
            vpn.destroy();
            assertFalse(ZVpnService.isRunning());
            Console.waitFor(() -> heard.contains("com.prinevia.zvpn.stopped"));
        } finally {
            ZDeviceEvents.getInstance().unlisten(started);
            ZDeviceEvents.getInstance().unlisten(stopped);
        }
    }
}
