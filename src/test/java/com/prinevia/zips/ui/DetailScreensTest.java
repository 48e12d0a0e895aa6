package com.prinevia.zips.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.prinevia.zips.ui.Screens.collect;
import static com.prinevia.zips.ui.Screens.connectWifi;
import static com.prinevia.zips.ui.Screens.dialogOf;
import static com.prinevia.zips.ui.Screens.loggedIn;
import static com.prinevia.zips.Console.reportAttack;
import static com.prinevia.zips.ui.Screens.start;
import static com.prinevia.zips.ui.Screens.started;
import static com.prinevia.zips.ui.Screens.stop;
import static com.prinevia.zips.ui.Screens.text;
import static com.prinevia.zips.ui.Screens.threat;
import static com.prinevia.zips.ui.Screens.waitFor;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.ZipsActivity;
import com.prinevia.zips.bus.BusHelper;
import com.prinevia.zips.bus.events.SetUiEvent;
import com.prinevia.zips.ui.util.ExpandableTextView;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import gov.nyc.zips.R;

/**
 * The device, network and apps detail screens, opened with the SetUiEvents the dashboard tiles post,
 * over threats the engine stored from report-attack events.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailScreensTest {
    private Context context;
    private ActivityController<ZipsActivity> app;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        loggedIn();
    }

    @After
    public void tearDown() throws Exception {
        stop(app);
    }

    @Test
    public void deviceDetailListsTheChecksWithTheirState() throws Exception {
        collect(ThreatType.DEVICE_ROOTED, ThreatType.USB_DEBUGGING_ON, ThreatType.DEVELOPER_OPTIONS_ON);
        reportAttack(threat(ThreatType.USB_DEBUGGING_ON));
        app = start();
        final ZipsActivity activity = app.get();
        BusHelper.postSticky(SetUiEvent.DEVICE_DETAIL);
        waitFor(() -> "Enabled".equals(text(activity.getWindow().getDecorView(), R.id.usb_detail_container, R.id.device_detail_text)));
        View usb = activity.findViewById(R.id.usb_detail_container);
        assertEquals("No", text(activity.getWindow().getDecorView(), R.id.rooted_detail_container, R.id.device_detail_text));
        // a tap on a row opens its recommendation
        ExpandableTextView recommendation = usb.findViewById(R.id.device_detail_recommendation);
        assertEquals(0, recommendation.getMaxLines());
        usb.performClick();
        assertTrue(recommendation.isExpanded());
        assertEquals("Turn off USB debugging in Settings.", recommendation.getText().toString());
    }

    @Test
    public void networkDetailShowsTheConnectedNetworkAndItsThreat() throws Exception {
        WifiManager wifi = connectWifi("CafeWifi", "02:11:22:33:44:55", "192.168.1.5");
        collect(ThreatType.ARP_MITM);
        reportAttack(threat(ThreatType.ARP_MITM));
        app = start();
        final ZipsActivity activity = app.get();
        BusHelper.postSticky(SetUiEvent.NETWORK_DETAIL);
        waitFor(() -> activity.findViewById(R.id.network_recommendation_container) != null
                && activity.findViewById(R.id.network_recommendation_container).getVisibility() == View.VISIBLE);
        assertEquals("CafeWifi", ((TextView) activity.findViewById(R.id.network_text_name)).getText().toString());
        assertEquals("02:11:22:33:44:55", ((TextView) activity.findViewById(R.id.network_detail_bssid)).getText().toString());
        assertEquals("192.168.1.5", ((TextView) activity.findViewById(R.id.network_detail_ip)).getText().toString());
        assertEquals("ARP MITM", ((TextView) activity.findViewById(R.id.network_detail_recommendations_text)).getText().toString());
        activity.findViewById(R.id.network_disconnect_button).performClick();
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void appsDetailListsTheAppsAndTheManualScanOffersTheirRemoval() throws Exception {
        File downloaded = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "bad.apk");
        downloaded.getParentFile().mkdirs();
        Files.write(downloaded.toPath(), new byte[] {1, 2, 3});
        File installedApk = new File(Environment.getDataDirectory(), "app/com.example.bad/base.apk");
        installedApk.getParentFile().mkdirs();
        Files.write(installedApk.toPath(), new byte[] {4, 5, 6});
        PackageInfo bad = new PackageInfo();
        bad.packageName = "com.example.bad";
        bad.applicationInfo = new ApplicationInfo();
        bad.applicationInfo.packageName = "com.example.bad";
        bad.applicationInfo.sourceDir = installedApk.getPath();
        shadowOf(context.getPackageManager()).installPackage(bad);
        collect(ThreatType.APK_SUSPECTED, ThreatType.SIDELOADED_APP);
        reportAttack(threat(ThreatType.APK_SUSPECTED).setHostAttack(ZipsZcloud.zEventThreatDetected.zHostAttack.newBuilder()
                .setApplication("com.example.dl").setFilename(downloaded.getPath())));
        reportAttack(threat(ThreatType.APK_SUSPECTED).setHostAttack(ZipsZcloud.zEventThreatDetected.zHostAttack.newBuilder()
                .setApplication("com.example.bad").setFilename(installedApk.getPath())));
        reportAttack(threat(ThreatType.SIDELOADED_APP).setSideloadedAppPackage("com.example.side"));
        // the date of the last malware scan (left by the engine's scanner)
        ZipsStatistics.setStat("STAT_MALWARE_DATE", System.currentTimeMillis());
        app = start();
        final ZipsActivity activity = app.get();
        BusHelper.postSticky(SetUiEvent.APP_DETAIL);
        waitFor(() -> "2".equals(text(activity.getWindow().getDecorView(), R.id.malicious_apps_container, R.id.app_detail)));
        View malicious = activity.findViewById(R.id.malicious_apps_container);
        assertEquals("1", text(activity.getWindow().getDecorView(), R.id.sideloaded_apps_container, R.id.app_detail));
        // a tap on the section shows its apps
        malicious.performClick();
        LinearLayout apps = malicious.findViewById(R.id.app_recommendation_container);
        assertEquals(View.VISIBLE, apps.getVisibility());
        assertEquals("bad.apk", ((TextView) apps.getChildAt(0).findViewById(R.id.ooc_detail_appname)).getText().toString());

        activity.findViewById(R.id.manual_scan).performClick();
        waitFor(() -> dialogOf(activity) != null);
        Dialog result = dialogOf(activity);
        LinearLayout holder = result.findViewById(R.id.malware_holder);
        assertEquals(2, holder.getChildCount());
        View uninstallRow = holder.getChildAt(0);
        View deleteRow = holder.getChildAt(1);
        assertEquals("com.example.bad", ((TextView) uninstallRow.findViewById(R.id.apps_detail_appname)).getText().toString());
        assertEquals("bad.apk", ((TextView) deleteRow.findViewById(R.id.apps_detail_appname)).getText().toString());
        uninstallRow.findViewById(R.id.apps_detail_uninstall).performClick();
        assertEquals("package:com.example.bad", started(Intent.ACTION_DELETE).getDataString());
        deleteRow.findViewById(R.id.apps_detail_uninstall).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(downloaded.exists());
        assertTrue(ThreatUtil.getActiveThreats(ThreatType.APK_SUSPECTED).stream()
                .noneMatch(threat -> downloaded.getPath().equals(threat.getMalwarePath())));
        assertFalse(result.isShowing());
    }
}
