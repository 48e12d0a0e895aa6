package com.prinevia.zips.ui.apps;

import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.widget.TextView;

import com.prinevia.config.EntitlementFeature;
import com.prinevia.zdetection.api.v1.enums.ScanType;
import com.prinevia.zdetection.api.v1.malware.MaliciousAppInfo;
import com.prinevia.zdetection.api.v1.malware.MalwareScanCallback;
import com.prinevia.zdetection.api.v1.malware.MalwareScanController;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.services.MaliciousApp;
import com.prinevia.zips.ui.util.NetworkStatus;

import gov.nyc.zips.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The apps detail screen with a manual malware scan of the installed apps and the APK files in
 * Downloads. The scan starts the first time the screen resumes; when it completes the manual scan
 * time is recorded and, if malware was found, ScanResultDialog offers to delete the files and
 * uninstall the packages.
 */
public class ManualScanFragment extends AppsDetailFragment {

    private final List<File> downloadedFiles = new ArrayList<>();
    private final List<MaliciousApp> maliciousApps = new ArrayList<>();
    private MalwareScanController scanController;
    private boolean scanStarted = false;

    @Override
    public void onResume() {
        super.onResume();
        if (!scanStarted) {
            scanStarted = true;
            startScan();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (scanController != null) {
            scanController.stopScan();
        }
    }

    private void startScan() {
        ((TextView) getView().findViewById(R.id.apps_text_name)).setText(R.string.scan_in_progress);

        List<File> files = new ArrayList<>();
        for (ApplicationInfo info : getContext().getPackageManager().getInstalledApplications(0)) {
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && info.sourceDir != null) {
                files.add(new File(info.sourceDir));
            }
        }
        File[] downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        if (downloads != null) {
            for (File file : downloads) {
                if (file.getName().endsWith(".apk")) {
                    downloadedFiles.add(file);
                }
            }
        }
        files.addAll(downloadedFiles);

        // Same rule as the package installer: the cloud is asked only when the server allows it.
        ScanType scanType = ScanType.LOCAL;
        if (!ZipsStatistics.getBooleanStat("STAT_BLOCK_REMOTE_SCAN", true)
                && !ZDetectionInternal.isEntitlementEnabled(EntitlementFeature.RUN_APP_SCAN_LOCAL_ONLY)
                && NetworkStatus.isAnyConnected()) {
            scanType = ScanType.LOCAL_AND_SERVER;
        }
        scanController = ZDetectionInternal.startMalwareFileScan(getContext().getApplicationContext(), scanCallback, files, scanType, false);
    }

    private final MalwareScanCallback scanCallback = new MalwareScanCallback() {
        @Override
        public void onScanStart(int count) {
        }

        @Override
        public void onScanProgress(int progress, String path) {
        }

        @Override
        public void onMaliciousApp(MaliciousAppInfo info) {
            // Only a downloaded APK counts as a file to delete; an installed app is uninstalled.
            File file = downloadedFiles.contains(new File(info.appPath)) ? new File(info.appPath) : null;
            maliciousApps.add(new MaliciousApp(info.packageName, file));
        }

        // An error comes before the completion, as the package installer expects: a failed scan
        // leaves the last scan date as it was.
        private boolean failed;

        @Override
        public void onScanComplete() {
            if (!failed) {
                ZipsStatistics.setStat("STAT_MANUAL_MALWARE_DATE", System.currentTimeMillis());
            }
            showResult();
        }

        @Override
        public void onScanError(Exception e) {
            failed = true;
        }
    };

    /**
     * Callbacks may arrive on a scanner thread; the views are touched on the UI thread, and only
     * while the screen is showing.
     */
    private void showResult() {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(() -> {
            if (!isResumed()) {
                return;
            }
            refreshScanStatus();
            if (!maliciousApps.isEmpty()) {
                ScanResultDialog dialog = new ScanResultDialog(getActivity());
                dialog.classifyPaths(maliciousApps);
                dialog.show();
            }
        });
    }
}
