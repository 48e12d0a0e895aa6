package com.prinevia.zips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.prinevia.zdetection.WifiHelper;

import gov.nyc.zips.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Jobs the system starts: BootReceiver on boot, VpnNotificationService from the unsecured Wi-Fi
 * notification.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    private static final String BSSID = "00:11:22:33:44:55";

    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void bootWithoutLoginShowsTheEulaNotification() {
        ShadowLooper.idleMainLooper();
        // a reboot leaves no notifications behind
        notifications.cancelAll();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        Notification eula = shadowOf(notifications).getNotification(R.id.eula_accept);
        assertNotNull(eula);
        assertEquals(app.getString(R.string.prinevia_s_eula_must_be_accepted_),
                eula.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** Shows the notification as the app does and taps the action at index (-1: swipes it away). */
    private void tapUnsecuredWifiAction(int index) throws Exception {
        Notification wifi = new ZipsDetectionConfiguration().buildUnsecuredWifiNotification(app, "cafe");
        notifications.notify(R.string.unsecured_wifi_network, wifi);
        PendingIntent action = index < 0 ? wifi.deleteIntent : wifi.actions[index].actionIntent;
        Intent intent = shadowOf(action).getSavedIntent();
        assertEquals(VpnNotificationService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(VpnNotificationService.class, intent).create().get().onHandleIntent(intent);
        assertNull(shadowOf(notifications).getNotification(R.string.unsecured_wifi_network));
    }

    @Test
    public void unsecuredWifiNotificationActionsMarkTheNetwork() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID(BSSID);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

        tapUnsecuredWifiAction(1); // protect always
        assertTrue(WifiHelper.getNetworkSuppressedAlerts(app, BSSID));
        assertFalse(WifiHelper.getNetworkTrusted(app, BSSID));

        tapUnsecuredWifiAction(0); // protect once
        assertFalse(WifiHelper.getNetworkSuppressedAlerts(app, BSSID));

        tapUnsecuredWifiAction(2); // trust
        assertTrue(WifiHelper.getNetworkTrusted(app, BSSID));

        tapUnsecuredWifiAction(-1); // ignore: only the notification goes
        assertTrue(WifiHelper.getNetworkTrusted(app, BSSID));
    }
}
