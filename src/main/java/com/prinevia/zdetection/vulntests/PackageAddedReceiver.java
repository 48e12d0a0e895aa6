/*
 * Reacts to package install and removal broadcasts by queuing each accepted intent onto a
 * single-thread executor, so the checks run off the broadcast call and in arrival order. onReceive
 * creates the executor on demand and counts pending tasks under the class lock. dispatchIntent,
 * reached through dispatch from the submitted task, routes the action to the added or removed
 * check and then decrements the count, shutting the executor down when it reaches zero. Added
 * packages cause a signature refresh and are reported to the app risk manager. Removed packages
 * mitigate their open threats, are re-allowed through KnoxManager and produce an uninstall event.
 */
package com.prinevia.zdetection.vulntests;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.SignatureHelper;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.knox.KnoxManager;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.ApkUtil;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PackageAddedReceiver extends BroadcastReceiver {

  /**
   * Created lazily in onReceive and dropped once no tasks remain; it is only read, replaced or
   * shut down while holding the PackageAddedReceiver.class lock.
   */
  private ExecutorService worker;
  /**
   * Intents submitted but not yet finished: incremented in onReceive, decremented at the end of
   * dispatchIntent.
   */
  private int _pendingTasks = 0;

  private void dispatchIntent(Context context, Intent intent) {
    // On an emulator no check runs, but control still reaches the decrement below, so the task
    // count stays balanced.
    if (ZDetection.isEmulator(context)) {
      logInfo("Device is emulator, ignoring");
    } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
      checkAddedPackage(context, intent);
    } else if ((intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED) &&
        !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) ||
        intent.getAction().equals(Intent.ACTION_PACKAGE_FULLY_REMOVED)) {
      checkRemovedPackage(context, intent);
    }

    // Reached after the emulator branch, either check, or an unmatched action. Example: with two
    // intents queued, the count goes 2→1 and the executor is kept, then 1→0 and it is shut down;
    // the next onReceive builds a fresh one.
    synchronized (PackageAddedReceiver.class) {
      if ((_pendingTasks += 0 - 1) == 0) {
        worker.shutdown();
        worker = null;
      }
    }
  }

  // Entry point used by PackageIntentTask on the worker thread
  static void dispatch(PackageAddedReceiver receiver, Context context, Intent intent) {
    receiver.dispatchIntent(context, intent);
  }

  static void logWarning(String msg) {
    ZLog.w("PackageAddedReceiver: " + msg);
  }

  private void checkAddedPackage(final Context context, final Intent intent) {
    try {
      // Every package sharing this UID is reported, not only the one named in the intent data.
      int uid = intent.getIntExtra(Intent.EXTRA_UID, -1);

      logInfo("\tdoAddedCheck: " + intent);

      String[] packages = context.getPackageManager().getPackagesForUid(uid);

      if (packages != null && packages.length > 0) {
        ArrayList<String> packageList = new ArrayList<>();
        Collections.addAll(packageList, packages);

        handlePackagesAdded(context, packageList);
      }
    } catch (Exception exception) {
      // errors are ignored
    }
  }

  private void notifyAppUninstalled(String packageName) {
    // Wraps the package name in an app-uninstalled event message and sends it under the matching
    // event name.
    ZipsZcloud.zIPSEvent evt = ZipsZcloud.zIPSEvent.newBuilder().setAppUninstalled(ZipsZcloud.zEventAppUninstalled.newBuilder().setPackageName(packageName).build()).build();

    Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_APP_UNINSTALLED, evt);
  }

  private void checkRemovedPackage(final Context context, final Intent intent) {
    logInfo("\tdoRemovedCheck: " + intent);
    if (intent == null) {
      logInfo("\t\tIntent isn't valid. Ignoring.");
    } else {
      if (intent.getData() != null) {
        try {
          // For a package: URI the scheme-specific part is the bare name, e.g.
          // package:com.example.app gives com.example.app.
          String packageName = intent.getData().getEncodedSchemeSpecificPart();
          logInfo("\t\tRemoved package: package=" + packageName);

          // Removes this package's key from the last_mal_scan preferences.
          context.getSharedPreferences("last_mal_scan", Context.MODE_PRIVATE).edit().remove(packageName).apply();

          boolean foundAppX = false;
          List<Threat> threatLog = ThreatUtil.getAllAppThreats();
          logInfo("\t\tThreat Log: count=" + threatLog.size());
          Iterator<Threat> threatIterator = threatLog.iterator();
          while (threatIterator.hasNext()) {
            Threat appThreat = threatIterator.next();
            // Only unmitigated threats for exactly this package name count; those whose malware
            // path is in the download directory are left unmitigated.
            if (appThreat.isMitigated() != true && TextUtils.equals(appThreat.getPackageName(), packageName) == true) {
              if (ApkUtil.isInDownloadDirectory(appThreat.getMalwarePath()) == true) {
                continue;
              }
              logInfo("\t\t\tUninstalled an app in the app list event! : " + appThreat.getPackageName());
              appThreat.setAppMitigated(context, Threat.AppMitigationReason.UNINSTALLED);
              foundAppX = true;
            }
          }

          // Signature refresh and the KnoxManager re-enable run once, after the loop, and only if
          // at least one threat was mitigated.
          if (foundAppX) {
            SignatureHelper.INSTANCE.refresh2(context);

            // A mitigated app was uninstalled, re-allow the package in Knox
            KnoxManager.allowPackageTraffic(context, packageName);
            KnoxManager.allowApp(context, packageName);
            KnoxManager.enableApp(context, packageName);
          }

          // The risk manager hears of the removal only when an auth token exists; the uninstall
          // event below is sent either way.
          if (ZDetectionInternal.hasAuthToken(context)) {
            ZDetectionInternal.getAppRiskManager(context).packageRemoved(packageName);
          }

          notifyAppUninstalled(packageName);
        } catch (Exception exception) {
          // errors are ignored
        }
      } else {
        logInfo("\t\tIntent isn't valid. Ignoring.");
      }
    }
  }

  static void logInfo(String msg) {
    ZLog.i("PackageAddedReceiver: " + msg);
  }

  public void handlePackagesAdded(Context context, List<String> packageList) {
    // A null list returns at once; an empty one skips the signature refresh.
    if (packageList == null) {
      return;
    }
    if (packageList.size() > 0) {
      // Refreshed once before reporting, not once per package.
      SignatureHelper.INSTANCE.refresh2(context);

      for (String packageName : packageList) {
        ZDetectionInternal.getAppRiskManager(context).packageInstalled(packageName);
      }
    }
  }

  @Override
  public void onReceive(final Context context, final Intent intent) {
    logInfo("onReceive: " + intent.getAction());
    if (intent.getAction() == null) {
      logInfo("Intent Action is null, ignoring");
      return;
    }

    if (!ZDetectionInternal.hasZDetectionStarted()) {
      logWarning("PackageAddedReceiver received intent but zdetection not yet started, ignoring");
      return;
    }

    // Creation, counting and submission share the lock with the decrement in dispatchIntent, so a
    // shutdown cannot race a new submit onto the same executor.
    synchronized (PackageAddedReceiver.class) {
      if (worker == null) {
        worker = Executors.newSingleThreadExecutor();
      }

      _pendingTasks += 1;
      worker.submit(new PackageIntentTask(this, context, intent));
    }

  }
}
