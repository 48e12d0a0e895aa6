package com.prinevia.zips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.prinevia.zcloud.common.Zcloud;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import gov.nyc.zips.R;

/**
 * ZipsPackageInstaller, the installer the system offers for an APK: it scans the file and offers
 * install, delete or abort by the verdict. The session begins with a console login.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageInstallerTest {
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    private Application app;
    private ActivityController<ZipsPackageInstaller> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Console.logIn("token-1");
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /** A small APK (a zip with a manifest and code entry) in the downloads folder. */
    private static File apk(String name) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        File file = new File(dir, name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(new byte[] {3, 0, 8, 0});
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write("dex\n035\0".getBytes("UTF-8"));
        }
        return file;
    }

    /** Opens the installer for the file as the system does, and waits for the scan's verdict. */
    private ZipsPackageInstaller install(File file) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), APK_TYPE);
        controller = Robolectric.buildActivity(ZipsPackageInstaller.class, intent).setup();
        ZipsPackageInstaller installer = controller.get();
        for (int i = 0; i < 100 && installer.findViewById(R.id.installer_scanning).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return installer;
    }

    private static boolean shown(ZipsPackageInstaller installer, int id) {
        return installer.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void apkNamedByAMalwareThreatIsOfferedForDeletion() throws Exception {
        File bad = apk("bad-game.apk");
        Console.reportAttack(ZipsZcloud.zEventThreatDetected.newBuilder()
                .setType(ThreatType.APK_SUSPECTED.getValue())
                .setHostAttack(ZipsZcloud.zEventThreatDetected.zHostAttack.newBuilder()
                        .setApplication("com.example.badgame").setFilename(bad.getPath())));

        ZipsPackageInstaller installer = install(bad);
        assertTrue(shown(installer, R.id.installer_malware_found));
        assertTrue(shown(installer, R.id.install_anyway_button));
        assertFalse(shown(installer, R.id.install_button));

        installer.findViewById(R.id.delete_apk_button).performClick();
        assertFalse(bad.exists());
        assertTrue(installer.isFinishing());
    }

    @Test
    public void cleanApkIsHandedToTheSystemInstaller() throws Exception {
        File good = apk("good-game.apk");
        ResolveInfo systemInstaller = new ResolveInfo();
        systemInstaller.activityInfo = new ActivityInfo();
        systemInstaller.activityInfo.name = "com.android.packageinstaller.InstallStart";
        systemInstaller.activityInfo.applicationInfo = new ApplicationInfo();
        systemInstaller.activityInfo.applicationInfo.packageName = "com.android.packageinstaller";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(good), APK_TYPE), systemInstaller);

        // The console's policy collects installed apps periodically, which allows the cloud scan.
        Console.generalCommand(Zcloud.generic_command_names.COMMAND_UPDATE_COLLECTION_POLICY,
                Zcloud.zGeneralCommand.newBuilder().setUpdateCollectionPolicy(
                        Zcloud.zCommandUpdateCollectionPolicy.newBuilder().addDataCollectionPolicy(Zcloud.zCollectionPolicy.newBuilder()
                                .setCollectionEventType(Zcloud.zCollectionPolicy.event_type.PERIODICALLY)
                                .setCollectableMapping(1 << Zcloud.zCollectionPolicy.collectables.INSTALLED_APPS.getNumber()))));

        ZipsPackageInstaller installer = install(good);
        assertEquals("Malware scan (LOCAL_AND_SERVER): 1 files", ZDetection.getLogs(app).get(0).getBody());
        assertTrue(shown(installer, R.id.installer_success));
        assertFalse(shown(installer, R.id.delete_apk_button));

        installer.findViewById(R.id.install_button).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.packageinstaller", started.getComponent().getPackageName());
        assertEquals(Uri.fromFile(good), started.getData());
        assertTrue(installer.isFinishing());
    }

    @Test
    public void missingApkCanOnlyBeAborted() throws Exception {
        ZipsPackageInstaller installer = install(new File(app.getCacheDir(), "gone.apk"));
        assertTrue(shown(installer, R.id.installer_no_file));
        assertFalse(shown(installer, R.id.install_anyway_button));

        installer.findViewById(R.id.abort_button).performClick();
        assertTrue(installer.isFinishing());
    }
}
