package com.prinevia.zips.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.prinevia.zips.ui.Screens.collect;
import static com.prinevia.zips.ui.Screens.connectWifi;
import static com.prinevia.zips.ui.Screens.loggedIn;
import static com.prinevia.zips.Console.reportAttack;
import static com.prinevia.zips.ui.Screens.start;
import static com.prinevia.zips.ui.Screens.started;
import static com.prinevia.zips.ui.Screens.stop;
import static com.prinevia.zips.ui.Screens.threat;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zips.ZipsActivity;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

import gov.nyc.zips.R;

/**
 * The threat popup the app opens for a threat the engine stored from a report-attack event while
 * the app shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ThreatScreensTest {
    private ActivityController<ZipsActivity> app;

    @Before
    public void setUp() throws Exception {
        loggedIn();
    }

    @After
    public void tearDown() throws Exception {
        stop(app);
    }

    /** The popup the app opened for the last threat. */
    private static ThreatPopupActivity popup() throws Exception {
        return Robolectric.buildActivity(ThreatPopupActivity.class, popupIntent()).setup().get();
    }

    private static Intent popupIntent() {
        Intent popup = null;
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(ThreatPopupActivity.class.getName())) {
                popup = intent;
            }
        }
        return popup;
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void threatPopupButtonsDoTheirActions() throws Exception {
        WifiManager wifi = connectWifi("CafeWifi", "02:11:22:33:44:55", "192.168.1.5");
        File downloaded = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "bad.apk");
        downloaded.getParentFile().mkdirs();
        Files.write(downloaded.toPath(), new byte[] {1, 2, 3});
        PackageInfo bad = new PackageInfo();
        bad.packageName = "com.example.bad";
        bad.applicationInfo = new ApplicationInfo();
        bad.applicationInfo.packageName = "com.example.bad";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(bad);
        collect(ThreatType.ARP_MITM, ThreatType.APK_SUSPECTED, ThreatType.UNSECURED_WIFI_NETWORK);
        app = start();

        // an unsecured network: Trust network closes the popup, and the network raises none again
        reportAttack(threat(ThreatType.UNSECURED_WIFI_NETWORK));
        ThreatPopupActivity popup = popup();
        assertTrue(shown(popup, R.id.threat_popup_trust_network));
        popup.findViewById(R.id.threat_popup_trust_network).performClick();
        assertTrue(popup.isFinishing());
        reportAttack(threat(ThreatType.UNSECURED_WIFI_NETWORK));
        assertNull(popupIntent());

        // a network threat: the popup offers to disconnect, and Ignore closes it
        reportAttack(threat(ThreatType.ARP_MITM));
        popup = popup();
        assertEquals("ARP MITM", ((TextView) popup.findViewById(R.id.radar_detail_title_text)).getText().toString().trim());
        assertTrue(shown(popup, R.id.threat_popup_disconnect_wifi));
        assertFalse(shown(popup, R.id.threat_popup_delete_file));
        popup.findViewById(R.id.threat_popup_disconnect_wifi).performClick();
        assertFalse(wifi.isWifiEnabled());
        assertTrue(popup.isFinishing());
        reportAttack(threat(ThreatType.SSL_STRIP));
        popup = popup();
        popup.findViewById(R.id.threat_popup_ignore).performClick();
        assertTrue(popup.isFinishing());

        // a downloaded malicious file: Delete file
        reportAttack(threat(ThreatType.APK_SUSPECTED).setHostAttack(ZipsZcloud.zEventThreatDetected.zHostAttack.newBuilder()
                .setApplication("com.example.dl").setFilename(downloaded.getPath())));
        popup = popup();
        assertTrue(shown(popup, R.id.threat_popup_delete_file));
        popup.findViewById(R.id.threat_popup_delete_file).performClick();
        assertFalse(downloaded.exists());

        // an installed malicious app: Uninstall app
        reportAttack(threat(ThreatType.APK_SUSPECTED).setHostAttack(ZipsZcloud.zEventThreatDetected.zHostAttack.newBuilder()
                .setApplication("com.example.bad")));
        popup = popup();
        assertTrue(shown(popup, R.id.threat_popup_uninstall_app));
        popup.findViewById(R.id.threat_popup_uninstall_app).performClick();
        assertEquals("package:com.example.bad", started(Intent.ACTION_DELETE).getDataString());
    }

}
