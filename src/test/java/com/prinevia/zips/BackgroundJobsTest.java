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

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import com.prinevia.zdetection.WifiHelper;
import com.prinevia.zdetection.internal.DetectionWorker;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.apprisk.AppRiskReminderWorker;
import com.prinevia.zips.bus.BusHelper;
import com.prinevia.zips.bus.events.EulaAcceptedEvent;
import com.prinevia.zips.network2.PreferenceStore;

import gov.nyc.zips.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Jobs the system starts: BootReceiver on boot, VpnNotificationService from the unsecured Wi-Fi
 * notification, WorkManager's app-risk reminder.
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

    /**
     * WorkManager as its start-up provider sets it up, but with an executor that runs no work: a
     * DetectionWorker holds its thread for minutes.
     */
    private WorkManager startWorkManager() {
        WorkManager.initialize(app, new Configuration.Builder().setExecutor(command -> { }).build());
        return WorkManager.getInstance(app);
    }

    @After
    public void tearDown() throws Exception {
        // the engine's session is process-wide: the next test starts without it
        ZDetectionInternal.reset();
        // the next test's application starts without WorkManager, as a new process does
        for (String name : new String[] {"sDelegatedInstance", "sDefaultInstance"}) {
            Field instance = WorkManagerImpl.class.getDeclaredField(name);
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @Test
    public void bootWithASessionStartsThePeriodicDetectionWorkers() throws Exception {
        WorkManager workManager = startWorkManager();
        Console.loginResponse("token-1");
        ShadowLooper.idleMainLooper();
        notifications.cancelAll();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        for (int i = 1; i <= 4; i++) {
            List<WorkInfo> work = workManager.getWorkInfosForUniqueWork("PERIODIC_" + i).get();
            assertEquals(1, work.size());
            assertFalse(work.get(0).getState().isFinished());
            assertTrue(work.get(0).getTags().contains(DetectionWorker.class.getName()));
        }
        assertNull(shadowOf(notifications).getNotification(R.id.eula_accept));
    }

    /** Runs the reminder as WorkManager does when its time comes. */
    private void runReminder(WorkManager workManager, WorkInfo info) {
        WorkerParameters params = new WorkerParameters(info.getId(), Data.EMPTY, info.getTags(),
                new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null, null, null, null);
        workManager.getConfiguration().getWorkerFactory().createWorkerWithDefaultFallback(app,
                AppRiskReminderWorker.class.getName(), params).startWork();
    }

    @Test
    public void appRiskReminderIsScheduledAndNotifiesOfANewReport() throws Exception {
        WorkManager workManager = startWorkManager();
        BusHelper.post(new EulaAcceptedEvent());
        FirstStartTest.settle();
        Console.logIn("token-2");
        // the console turns App Risk on
        ZipsStatistics.setBooleanStat(ZipsStatistics.STAT_APPRISK_ENABLED, true);
        ShadowLooper.idleMainLooper();
        List<WorkInfo> reminders = workManager.getWorkInfosByTag("app_risk_reminder").get();
        assertEquals(1, reminders.size());
        assertEquals(WorkInfo.State.ENQUEUED, reminders.get(0).getState());

        // the user saw the report eight days ago; no scan since
        PreferenceStore.putLongPref("APP_RISK_SHOWN_DATE", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8));
        runReminder(workManager, reminders.get(0));
        assertNull(shadowOf(notifications).getNotification(7690));

        ZipsStatistics.setStat(ZipsStatistics.STAT_APPRISK_SCAN_DATE, System.currentTimeMillis());
        runReminder(workManager, reminders.get(0));
        Notification reminder = shadowOf(notifications).getNotification(7690);
        assertNotNull(reminder);
        assertEquals(app.getString(R.string.apprisk_report_notification_body, 8, 0),
                reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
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
