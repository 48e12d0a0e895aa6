/*
 * Stands in front of package install requests, scans the APK for malware, and then lets the user
 * install, delete or abort. A file: URI is scanned in place. A content: URI is first copied by
 * StagingTask into a temporary file in the cache directory, which is deleted once a final state is
 * reached. Scans start on a one-second delay through ThreadingHelper. scanCallback collects
 * detections into malwareList and posts the final state to the UI thread. setState chooses which
 * panels and buttons are visible. userAborted, set by abort, finish and onDestroy, makes a late
 * scan result do nothing.
 */
package com.prinevia.zips;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.prinevia.config.EntitlementFeature;
import com.prinevia.zdetection.api.v1.enums.ScanType;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.api.v1.malware.MaliciousAppInfo;
import com.prinevia.zdetection.api.v1.malware.MalwareScanCallback;
import com.prinevia.zdetection.api.v1.malware.MalwareScanController;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ZPermissionChecker;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.ui.util.AppUtils2;
import com.prinevia.zips.ui.util.InstallerPreferences;
import com.prinevia.zips.ui.util.NetworkStatus;
import com.prinevia.zips.ui.util.ProgressRingAnimator;
import com.prinevia.zips.ui.util.ShieldStatusView;
import com.prinevia.zips.ui.util.ThreadingHelper;

import gov.nyc.zips.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * This class intercepts package installation commands and scans packages for malware.
 */

public class ZipsPackageInstaller extends AppCompatActivity {
  /**
   * State constants for the scanning sequence.
   */

  private enum ScanState {
    /**
     * MALWARE_FOUND, SUCCESS and ERROR delete the staged copy when entered, while NO_NETWORK and
     * NO_FILE leave it.
     */
    SCANNING,
    MALWARE_FOUND,
    SUCCESS,
    ERROR,
    NO_NETWORK,
    NO_FILE
  }

  /**
   * Shared by the install and install-anyway buttons, this listener rebuilds the request from the
   * original action, data and type only, so extras and the component that pointed here are not
   * carried over. The activity finishes even if the launch throws.
   */
  final View.OnClickListener installClickListener = new View.OnClickListener() {
    @Override
    public void onClick(final View v) {
      try {
        final Intent intent = new Intent(getIntent().getAction());
        intent.setDataAndType(getIntent().getData(), getIntent().getType());

        launchAndroidInstaller2(intent);
      } catch (Exception e) {
        logDebug("Exception: " + e);
      }

      finish();
    }
  };

  /**
   * Each detected file is deleted by its path; if that path no longer exists, files under external
   * storage that findPackageFiles matches to the package name are deleted instead. Failures are
   * only logged.
   */
  final View.OnClickListener deleteClickListener = new View.OnClickListener() {
    @Override
    public void onClick(final View v) {
      // Handle malware found

      final List<String> removedApps = new ArrayList<>();

      for (final MaliciousAppInfo mai: malwareList) {
        final File appFile = new File(mai.appPath);

        logDebug("malware: source=" + mai.apkSource);
        logDebug("malware: packageName=" + mai.packageName);
        logDebug("malware: apkHash=" + mai.apkHash);
        logDebug("malware: appName=" + mai.appName);
        logDebug("malware: malwareName=" + mai.malwareName);
        logDebug("delete file: path=" + mai.appPath);
        logDebug("delete file: exists=" + appFile.exists());

        // Don't process the same file twice

        if (!removedApps.contains(mai.appPath)) {
          removedApps.add(mai.appPath);

          if (appFile.exists()) {
            logDebug("\tDelete file directly...");
            AppUtils2.deleteFile(getApplicationContext(), appFile);
          } else {
            logDebug("\tSearching for file to delete...");
            final List<File> packageFiles = AppUtils2.findPackageFiles(new File(Environment.getExternalStorageDirectory() + "/"), mai.packageName);

            for (final File source: packageFiles) {
              logDebug("\tDeleting: " + source.getAbsolutePath());

              if (!source.delete()) {
                logDebug("\tDelete failed!");
              }
            }
          }
        } else {
          logDebug("\tAlready handled this file.");
        }
      }

      finish();
    }
  };

  final View.OnClickListener abortClickListener = new View.OnClickListener() {
    @Override
    public void onClick(final View v) {
      // Callback will be disabled by this flag

      userAborted = true;
      finish();
    }
  };

  final MalwareScanCallback scanCallback = new MalwareScanCallback() {
    // This flag is never reset, so one error makes every later completion of this callback report
    // ERROR.
    boolean scanError = false;

    @Override
    public void onMaliciousApp(final MaliciousAppInfo mai) {
      logDebug("onMaliciousApp(" + mai + ")");
      // Detections are only collected here; the final state is chosen in onScanComplete from the
      // size of this list.
      malwareList.add(mai);
    }

    @Override
    public void onScanComplete() {
      // After abort, finish or onDestroy the result is dropped, so the views of a closing activity
      // are not changed.
      if (userAborted) {
        logDebug("Scan callback returned after user aborted.");
        return;
      }

      logDebug("onScanComplete: currentState=" + state);

      // setState changes views, so it is run on the UI thread. For example, no error and 0
      // detections gives SUCCESS, and 2 detections gives MALWARE_FOUND.
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (scanError) {
            logDebug("onScanComplete() experienceScanError=" + scanError);
            setState(ScanState.ERROR);
          } else {
            logDebug("onScanComplete() malwareFound=" + malwareList.size());
            setState(malwareList.size() == 0 ? ScanState.SUCCESS : ScanState.MALWARE_FOUND);
          }
        }
      });
    }

    @Override
    public void onScanError(final Exception e) {
      scanError = true;
      logDebug("onScanError(" + e + ")");
    }

    @Override
    public void onScanProgress(final int completed, final String fileName) {
      logDebug("onScanProgress(" + completed + ")");
    }

    @Override
    public void onScanStart(final int total) {
      logDebug("onScanStart(" + total + ")");
    }
  };

  private StagingTask stagingTask;
  private ShieldStatusView statusView;

  /**
   * Set only for a staged content: copy, so clearTempFile never deletes a user's own file: source.
   */
  private File tempFile;
  /**
   * Kept so a new scan and finish can stop the running one.
   */
  private MalwareScanController scanController;

  private List<MaliciousAppInfo> malwareList = new ArrayList<>();
  private View successPanel;
  private View scanningPanel;
  private View malwareFoundPanel;
  private View noNetworkPanel;
  private View noFilePanel;
  private View installButton;
  private View installAnywayButton;
  private View deleteApkButton;
  private View abortButton;

  private boolean userAborted = false;
  /**
   * Starts as null, so the first setState call always updates the views.
   */
  private ScanState state = null;

  /**
   * Caches the last value passed to setEnabled; it is null until the first call.
   */
  private static Boolean enabledState;

  // No-op logger
  static void logDebug(final String message, final Object... args) {
  }

  @Override
  public void finish() {
    // A staging copy still in progress is cancelled, the scan is stopped and the staged file
    // deleted; userAborted is set last so any late callback returns early.
    super.finish();

    if (stagingTask != null && stagingTask.getStatus() != AsyncTask.Status.FINISHED) {
      stagingTask.cancel(true);
    }

    if (scanController != null) {
      scanController.stopScan();
    }

    clearTempFile();

    // Callback will be disabled by this flag

    userAborted = true;
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The intent must carry data, since its scheme is read straight away.
    Uri uri = getIntent().getData();

    logDebug("\tmPackageURI: " + uri);
    logDebug("\tScheme: " + uri.getScheme());

    // For any scheme other than file or content, a copy of the intent with its component cleared
    // goes to a system installer, and this activity closes without showing a layout.
    if (!TextUtils.equals(uri.getScheme(), ContentResolver.SCHEME_FILE)
      && !TextUtils.equals(uri.getScheme(), ContentResolver.SCHEME_CONTENT)) {
      // We don't support this kind of URI, so forward to the default handler

      launchAndroidInstaller2(new Intent(getIntent()).setComponent(null));
      finish();
      return;
    }

    setContentView(R.layout.zipspackageinstaller);
    InstallerPreferences.initialize(this);

    // The views must be bound before the first setState, which reads every view field.
    bindViews();
    bindClickListeners();

    ScanState errorState;

    // With neither Wi-Fi nor mobile data, no scan is started at all, even though a local scan
    // would not need the network.
    if (!NetworkStatus.isWifiConnected() && !NetworkStatus.isMobileConnected()) {
      // No network connection

      errorState = ScanState.NO_NETWORK;
    } else {
      // Copy from content to temp file if necessary

      if (TextUtils.equals(uri.getScheme(), ContentResolver.SCHEME_FILE)) {
        // Try to open the file directly

        File source = new File(uri.getPath());
        logDebug("Want to install: name=" + source.getName());
        logDebug("                 path=" + source.getPath());
        logDebug("                 absolute=" + source.getAbsolutePath());
        logDebug("                 exists=" + source.exists());
        logDebug("                 canRead=" + source.canRead());
        logDebug("                 canWrite=" + source.canWrite());
        logDebug("                 hasReadPermission=" + hasReadStoragePermission());
        logDebug("                 hasWritePermission=" + hasWriteStoragePermission());

        // A readable file is scanned in place and tempFile stays null, so the source is never
        // deleted as a temp file.
        if (source.exists() && source.canRead()) {
          setState(ScanState.SCANNING);
          scanFile(source);
          return;
        }

        errorState = ScanState.NO_FILE;
      } else if (TextUtils.equals(uri.getScheme(), ContentResolver.SCHEME_CONTENT)) {
        // We need to stage the file

        setState(ScanState.SCANNING);
        // The scanning view shows while the copy runs; onPostExecute sets SCANNING again, which
        // setState ignores, so the progress ring is started once.
        stagingTask = new StagingTask(uri);
        stagingTask.execute();
        return;
      } else {
        logDebug("\tCannot handle scheme: " + uri.getScheme());
        errorState = ScanState.ERROR;
      }
    }

    // Only the paths that start no scan reach here.
    setState(errorState);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    userAborted = true;
  }

  private void setState(final ScanState newState) {
    logDebug("setState: " + newState);

    // Repeating the current state is a no-op, which keeps the progress ring from being started
    // twice.
    if (state == newState) {
      // Don't update the UI if the state has not changed

      return;
    }

    // Every button and panel is hidden first, so each case only has to list what it shows.
    installButton.setVisibility(View.GONE);
    installAnywayButton.setVisibility(View.GONE);
    deleteApkButton.setVisibility(View.GONE);
    abortButton.setVisibility(View.GONE);
    scanningPanel.setVisibility(View.GONE);
    malwareFoundPanel.setVisibility(View.GONE);
    successPanel.setVisibility(View.GONE);
    noNetworkPanel.setVisibility(View.GONE);
    noFilePanel.setVisibility(View.GONE);

    switch (newState) {
      case SCANNING:
        showThreatLevel(false);

        abortButton.setVisibility(View.VISIBLE);
        scanningPanel.setVisibility(View.VISIBLE);

        View scanView = findViewById(android.R.id.content);
        new ProgressRingAnimator(
          scanView,
          15,
          R.id.splash_outline,
          R.color.loading_ring_bg_outline_color,
          R.color.loading_ring_bg_color,
          R.id.splash_progress,
          R.color.loading_ring_fg_outline_color,
          R.color.loading_ring_fg_color).start(3600);

        break;

      case MALWARE_FOUND:
        // The staged copy is not needed after a final result, because installing reuses the
        // original intent's URI and not this file.
        clearTempFile();
        showThreatLevel(true);

        installAnywayButton.setVisibility(View.VISIBLE);

        // The delete button is shown only with write permission, matching bindClickListeners,
        // which attaches its listener only under the same check.
        if (hasWriteStoragePermission()) {
          deleteApkButton.setVisibility(View.VISIBLE);
        }

        malwareFoundPanel.setVisibility(View.VISIBLE);
        break;

      case SUCCESS:
        clearTempFile();
        showThreatLevel(false);

        installButton.setVisibility(View.VISIBLE);
        successPanel.setVisibility(View.VISIBLE);
        break;

      case ERROR:
        clearTempFile();
        showThreatLevel(false);

        installAnywayButton.setVisibility(View.VISIBLE);
        // ERROR shows the same panel as NO_NETWORK.
        noNetworkPanel.setVisibility(View.VISIBLE);
        break;

      case NO_NETWORK:
        showThreatLevel(false);

        installAnywayButton.setVisibility(View.VISIBLE);
        noNetworkPanel.setVisibility(View.VISIBLE);
        break;

      case NO_FILE:
        showThreatLevel(false);

        abortButton.setVisibility(View.VISIBLE);
        noFilePanel.setVisibility(View.VISIBLE);
        break;
    }
  }

  private void scanFile(final File file) {
    logDebug("scanFile: " + file);

    // The scan starts after a 1000 ms delay. Any earlier scan is stopped first, and nothing starts
    // if the user has left in the meantime.
    ThreadingHelper.submitDelayed(new Runnable() {
      @Override
      public void run() {
        logDebug("Start Scan...");

        if (scanController != null) {
          scanController.stopScan();
        }

        if (userAborted) {
          return;
        }

        ScanType scanType;

        // A server scan is allowed only when STAT_BLOCK_REMOTE_SCAN is false and the local-only
        // entitlement is off. Because the stat defaults to true, a missing value gives a LOCAL
        // scan.
        if (!ZipsStatistics.getBooleanStat("STAT_BLOCK_REMOTE_SCAN", true) &&
          !ZDetectionInternal.isEntitlementEnabled(EntitlementFeature.RUN_APP_SCAN_LOCAL_ONLY)) {
          // Perform cloud scan if the feature is not blocked

          scanType = NetworkStatus.isAnyConnected() ? ScanType.LOCAL_AND_SERVER : ScanType.LOCAL;
        } else {
          logDebug("Remote Scan is blocked by the server. Only using local DB for scan.");
          scanType = ScanType.LOCAL;
        }

        List<File> files = new ArrayList<>();
        files.add(file);
        // The returned controller is kept so a later scan or finish can stop it.
        scanController = ZDetectionInternal.startMalwareFileScan(getApplicationContext(), scanCallback, files, scanType, false);
      }
    }, 1000);
  }

  private void showThreatLevel(final boolean threatDetected) {
    statusView.setSeverity(threatDetected ? ThreatSeverity.CRITICAL : ThreatSeverity.LOW);
  }

  /**
   * The URI comes from the constructor, so the varargs passed to execute are not used.
   */
  private final class StagingTask extends AsyncTask<Uri, Void, File> {
    private Uri uri;

    StagingTask(final Uri uri) {
      this.uri = uri;
    }

    @Override
    protected File doInBackground(final Uri... params) {
      logDebug("SaveFileFromContent: doInBackground(" + uri + ")");

      try {
        File apkFile = File.createTempFile("package", ".apk", getCacheDir());

        InputStream inputStream = getContentResolver().openInputStream(uri);
        OutputStream outputStream = null;

        try {
          if (inputStream != null) {
            outputStream = new FileOutputStream(apkFile);
          }

          // A null stream makes the task return null, which onPostExecute turns into NO_FILE.
          if (inputStream == null) {
            return null;
          }

          int read;
          byte[] bytes = new byte[4096];

          // Copying stops at end of stream, where read returns -1, or as soon as the task is
          // cancelled. A cancelled task's result goes to onCancelled, which deletes the partial
          // file.
          while ((read = inputStream.read(bytes)) >= 0 && !isCancelled()) {
            outputStream.write(bytes, 0, read);
          }

          return apkFile;
        } finally {
          // The nested finally still closes the input stream if closing the output stream throws.
          try {
            if (outputStream != null) {
              outputStream.close();
            }
          } finally {
            if (inputStream != null) {
              inputStream.close();
            }
          }
        }
      } catch (Exception e) {
        logDebug("ZipsPackageInstaller", "Error staging apk from content URI", e);
        return null;
      }
    }

    @Override
    protected void onCancelled(final File result) {
      if (result != null) {
        result.delete();
      }
    }

    @Override
    protected void onPostExecute(final File result) {
      // Cancellation comes from finish, so the activity is already closing and the views are left
      // alone.
      if (isCancelled()) {
        // The task will be cancelled if the package scan completes first or the user hits 'abort'

        return;
      }

      if (result != null && result.exists()) {
        // Storing the copy here lets the final states delete it through clearTempFile.
        tempFile = result;
        setState(ScanState.SCANNING);
        scanFile(result);
      } else {
        setState(ScanState.NO_FILE);
      }
    }
  }

  private void clearTempFile() {
    if (tempFile != null) {
      tempFile.delete();
      // Setting the field to null makes later calls do nothing, so several final states and finish
      // can all call this.
      tempFile = null;
    }
  }

  private boolean hasReadStoragePermission() {
    // From Android M on, the runtime grant is checked. Before M, a declared read or write storage
    // permission counts, since write access includes read.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    ZPermissionChecker permissionChecker = new ZPermissionChecker(getApplicationContext());

    // Before Android M, fall back to the permissions declared in the manifest.

    return permissionChecker.getPermissionsFromManifest().contains(Manifest.permission.READ_EXTERNAL_STORAGE)
      || permissionChecker.getPermissionsFromManifest().contains(Manifest.permission.WRITE_EXTERNAL_STORAGE);
  }

  private boolean hasWriteStoragePermission() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    ZPermissionChecker permissionChecker = new ZPermissionChecker(getApplicationContext());

    // Before Android M, fall back to the permissions declared in the manifest.

    return permissionChecker.getPermissionsFromManifest().contains(Manifest.permission.WRITE_EXTERNAL_STORAGE);
  }

  private void bindViews() {
    installButton = findViewById(R.id.install_button);
    installAnywayButton = findViewById(R.id.install_anyway_button);
    deleteApkButton = findViewById(R.id.delete_apk_button);

    // Without write permission the delete button stays hidden and bindClickListeners leaves it
    // without a listener.
    if (!hasWriteStoragePermission()) {
      deleteApkButton.setVisibility(View.GONE);
    }

    abortButton = findViewById(R.id.abort_button);

    successPanel = findViewById(R.id.installer_success);
    scanningPanel = findViewById(R.id.installer_scanning);
    malwareFoundPanel = findViewById(R.id.installer_malware_found);
    noNetworkPanel = findViewById(R.id.installer_no_network);
    noFilePanel = findViewById(R.id.installer_no_file);

    statusView = new ShieldStatusView(findViewById(android.R.id.content));
  }

  private void bindClickListeners() {
    installButton.setOnClickListener(installClickListener);
    installAnywayButton.setOnClickListener(installClickListener);

    if (hasWriteStoragePermission()) {
      deleteApkButton.setOnClickListener(deleteClickListener);
    }

    abortButton.setOnClickListener(abortClickListener);
  }

  public static void setEnabled(final boolean enabled) {
    logDebug("setEnabled: " + enabled);

    // The component is switched only when the value differs from the cached one. For example,
    // calling setEnabled(true) twice changes the component once, and the first call always
    // applies.
    if (enabledState == null || enabledState != enabled) {
      InstallerPreferences.setComponentEnabled(ZipsPackageInstaller.class, enabled);
    }

    enabledState = enabled;
  }

  private void launchAndroidInstaller2(final Intent intent) {
    logDebug("launchAndroidInstaller(): " + intent);

    // Try a Google or Android installer

    final PackageManager pm = getPackageManager();

    if (pm != null) {
      // The first activity whose package starts with com.google. or com.android. receives the
      // intent; if none matches, nothing is launched and the caller still finishes.
      final List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, PackageManager.GET_SIGNATURES);

      logDebug("\tInstallers: " + resolveInfos.size());

      for (final ResolveInfo r : resolveInfos) {
        logDebug("\tpackageName: " + r.activityInfo.applicationInfo.packageName);

        if (r.activityInfo.applicationInfo.packageName.startsWith("com.google.") || r.activityInfo.applicationInfo.packageName.startsWith("com.android.")) {
          intent.setComponent(new ComponentName(r.activityInfo.applicationInfo.packageName, r.activityInfo.name));

          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Let the installer read the package URI

            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          }

          startActivity(intent);
          break;
        }
      }
    }
  }
}
