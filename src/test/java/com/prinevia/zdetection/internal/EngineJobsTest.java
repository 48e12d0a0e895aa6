package com.prinevia.zdetection.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.prinevia.zcloud.common.Zcloud;
import com.prinevia.zdetection.api.v1.DetectionState;
import com.prinevia.zdetection.api.v1.DetectionStateCallback;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ZConfigs;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zdetection.database.ZDetectionDatabaseHelper;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zdeviceevents.ListenerHandle;
import com.prinevia.zdeviceevents.ZDeviceEvents;
import com.prinevia.zips.Console;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The engine's start and stop, the console's login, logout and app settings through
 * com.prinevia.zips.Zcloud.cloudCommand, and the receivers that init registers.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineJobsTest {
    private Application app;

    /**
     * Each test runs with a new Application in the same class loader. The engine's once-per-process
     * state (receivers registered, the AppRisks manager and its context) is dropped, as a new process
     * of the app starts without it.
     */
    private static void newProcess() throws Exception {
        Field initialized = ZDetectionInternal.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        Field appRiskManager = ZDetectionInternal.class.getDeclaredField("appRiskManager");
        appRiskManager.setAccessible(true);
        appRiskManager.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        newProcess();
        ZDetectionInternal.setAppContext(app);
        // the provider is up before the app's background threads query it, as on a device
        ZDetectionDatabaseHelper.resetGuard();
        Robolectric.buildContentProvider(ZDetectionProvider.class).create(ZDetectionProvider.getAuthority(app));
    }

    /** The engine set up as the app does and started, so that its receivers act. */
    private void startEngine() {
        ZDetectionInternal.init(app, new DefaultDetectionConfiguration());
        ZDetectionInternal.startNativeDetection(app);
    }

    @Test
    public void engineStartMovesToDetectingAndStopMovesBack() {
        final List<ZEngineState> heard = Collections.synchronizedList(new ArrayList<ZEngineState>());
        DetectionStateCallback callback = new DetectionStateCallback() {
            @Override
            public void onStateChanged(DetectionState oldState, DetectionState newState) {
                heard.add(newState.engineState);
            }
        };
        ZDetectionInternal.addDetectionStateCallback(callback, false);
        try {
            startEngine();
            assertTrue(ZDetectionInternal.hasZDetectionStarted());
            assertTrue(heard.contains(ZEngineState.DETECTING));

            ZDetectionInternal.stopAllDetection();
            assertEquals(ZEngineState.NOT_DETECTING, ZDetectionInternal.getDetectionState().engineState);
            assertEquals(ZEngineState.NOT_DETECTING, heard.get(heard.size() - 1));
        } finally {
            ZDetectionInternal.removeDetectionStateCallback(callback);
        }
    }

    @Test
    public void loginResponseStoresTheTokenAndLogoutWipesItWithTheThreats() throws Exception {
        Console.loginResponse("token-1");
        assertTrue(ZDetectionInternal.hasAuthToken(app));
        assertFalse(ZDetectionInternal.isLoggedIn());
        // the app resumes the session of the stored token
        Console.logIn("token-1");
        Console.reportAttack(ThreatType.ARP_MITM);
        assertEquals(1, ThreatUtil.getAllThreats().size());

        Console.generalCommand(Zcloud.generic_command_names.COMMAND_LOGOUT, Zcloud.zGeneralCommand.newBuilder()
                .setLogout(Zcloud.zCommandLogout.newBuilder().setMessage("bye")));
        assertFalse(ZDetectionInternal.hasAuthToken(app));
        assertFalse(ZDetectionInternal.isLoggedIn());
        assertTrue(ThreatUtil.getAllThreats().isEmpty());
    }

    @Test
    public void appSettingsUpdateLandsInTheStatisticsAndSettings() {
        Console.zipsCommand(ZipsZcloud.zips_command_names.COMMAND_UPDATE_APP_SETTINGS,
                ZipsZcloud.zIPSCommand.newBuilder()
                .setUpdateAppSettings(ZipsZcloud.zCommandUpdateAppSettings.newBuilder()
                        .setDetectionEngineState(false).setCogitoEnabled(true).setCogitoThreshold(0.75f)
                        .setPhishingEnabled(true)));
        assertTrue(ZipsStatistics.getBooleanStat("STAT_COGITO_ENABLED", false));
        assertEquals(0.75f, ZipsStatistics.getFloatStat("STAT_COGITO_THRESHOLD", 0f), 0f);
        assertTrue(ZipsStatistics.getBooleanStat("STAT_PHISHING_CLASSIFIER_ENABLED", false));
        Cursor cursor = app.getContentResolver().query(Uri.withAppendedPath(ZDetectionProvider.getContentUriSettings(app),
                ZConfigs.DETECTION_ENGINE_STATE.getTextKey()), null, null, null, null);
        try {
            assertTrue(cursor.moveToFirst());
            assertEquals(0, cursor.getInt(cursor.getColumnIndex("value")));
        } finally {
            cursor.close();
        }
    }

    @Test
    public void packageAddedBroadcastLeadsToTheAppRiskOfThatPackage() throws Exception {
        PackageInfo added = new PackageInfo();
        added.packageName = "com.example.added";
        added.applicationInfo = new ApplicationInfo();
        added.applicationInfo.packageName = added.packageName;
        added.applicationInfo.uid = 10123;
        shadowOf(app.getPackageManager()).installPackage(added);
        shadowOf(app.getPackageManager()).setPackagesForUid(10123, added.packageName);
        Console.logIn("token-2");
        ZipsStatistics.setBooleanStat("STAT_APPRISK_ENABLED", true);
        startEngine();
        try {
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + added.packageName))
                    .putExtra(Intent.EXTRA_UID, 10123));
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < 100 && ZDetectionInternal.getAppRiskManager(app).getCached(added.packageName) == null; i++) {
                Thread.sleep(50);
            }
            assertNotNull(ZDetectionInternal.getAppRiskManager(app).getCached(added.packageName));
        } finally {
            ZDetectionInternal.stopAllDetection();
        }
    }

    @Test
    public void userPresentBroadcastReachesTheDeviceEventBus() throws Exception {
        final CountDownLatch heard = new CountDownLatch(1);
        ListenerHandle handle = ZDeviceEvents.getInstance().listen("com.prinevia.zdetection.user_present",
                (topic, payload, callback) -> heard.countDown());
        startEngine();
        try {
            app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(heard.await(5, TimeUnit.SECONDS));
        } finally {
            ZDeviceEvents.getInstance().unlisten(handle);
            ZDetectionInternal.stopAllDetection();
        }
    }
}
