/*
 * Posts a single reminder notification that opens the app report screen when a newer app-risk scan
 * exists and enough time has passed since the report was last shown. The constructor registers
 * this object as a listener on the detection library's app-risk source. refresh() is the entry
 * point. When the enabled statistic is true, it runs the check, posts the notification if due and
 * enqueues a tagged reminder work request if none is waiting. When disabled, it cancels that work,
 * removes dynamic shortcuts and clears the notification. The last-shown time in PreferenceStore is
 * the shared baseline for every check, and only markShown() moves it forward.
 */
package com.prinevia.zips.apprisk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.apprisk.AppRisk;
import com.prinevia.zdetection.api.v1.apprisk.AppRiskListener;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ApkUtil;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.network2.PreferenceStore;
import com.prinevia.zips.ui.apprisk.AppReportActivity;

import gov.nyc.zips.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class AppRiskManager implements AppRiskListener {

  /**
   * Held for the manager's lifetime and used for every system-service, WorkManager and resource
   * lookup.
   */
  private Context context;

  /**
   * Created lazily on Android O and later, so the channel is registered at most once per manager
   * instance.
   */
  private NotificationChannel notificationChannel = null;

  /**
   * Seven days, which is 604,800,000 ms: the minimum gap between showing the report and reminding
   * again.
   */
  private final long reminderInterval = TimeUnit.DAYS.toMillis(7L);

  public AppRiskManager(Context context){
    this.context = context;
    // Registering here means onReportAvailable can receive callbacks as soon as the object exists.
    ZDetection.getAppRisks(context).addListener(this);
  }

  private Notification buildNotification(Context context){
    NotificationCompat.Builder builder = createNotificationBuilder(context);

    builder.setSmallIcon(R.drawable.ic_running_notification);

    Intent intent = new Intent(context, AppReportActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


    String title = context.getString(R.string.apprisk_report_notification_title);
    // The body takes two arguments: days since the report was shown and how many risky apps were
    // updated since then. For example, three days and two apps gives 3 and 2. Counting the apps
    // scans every launchable package.
    String message = context.getString(R.string.apprisk_report_notification_body, getDaysSinceShown(), getNewlyUpdatedRiskyApps().size());
    builder.setContentText(message);

    NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
    style.bigText(message);
    builder.setStyle(style);
    builder.setAutoCancel(true);
    builder.setContentTitle(title);
    // FLAG_CANCEL_CURRENT discards any earlier pending intent with request code 0, so a tap always
    // delivers this fresh intent.
    builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
    builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
    builder.setPriority(Notification.PRIORITY_HIGH);
    builder.setCategory("reminder");

    builder.setDefaults(2);
    builder.setOnlyAlertOnce(true);

    return builder.build();
  }

  private NotificationCompat.Builder createNotificationBuilder(Context context){
    // Notification channels exist only from Android O on, so older versions build without a
    // channel id.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if(notificationChannel == null) {
        NotificationManager notifyMgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Create the NotificationChannel
        notificationChannel = new NotificationChannel(context.getString(R.string.apprisk_divider_report),
                context.getString(R.string.show_threats), NotificationManager.IMPORTANCE_HIGH);
        // Only the importance set before createNotificationChannel takes effect, so the channel is
        // registered with the default level.
        notificationChannel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
        notifyMgr.createNotificationChannel(notificationChannel);
      }
      return new NotificationCompat.Builder(context, notificationChannel.getId());
    }
    else {
      return new NotificationCompat.Builder(context);
    }
  }

  private void cancelReminderWork(){
    try {
      // Any failure is swallowed, so refresh() still goes on to remove shortcuts and the
      // notification.
      WorkManager.getInstance(context).cancelAllWorkByTag("app_risk_reminder");
    } catch (Throwable ignored) {
      
    }
  }

  private void removeShortcuts(){
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
      ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
      
      if (shortcutManager != null) {
        shortcutManager.removeAllDynamicShortcuts();
      }
    }
  }

  private boolean hasNewReport(){
    // The comparison is strict, so a scan at exactly the shown time is not new. With no stored
    // shown date the baseline is now, so no past scan counts.
    boolean result = getLastScanDate() > getLastShownDate();

    String message = "hasNewReport: " + result;
    
    return result;
  }

  private boolean isOverThreshold(){
    long current = System.currentTimeMillis();
    long delta = current - getLastShownDate();
    // A report shown exactly seven days ago gives delta equal to the interval, which already
    // counts as due.
    boolean result = delta >= reminderInterval;

    String message = "isOverThreshold(): " + result;
    
    return result;
  }

  private boolean hasEnqueuedReminder(){
    try {
      // future.get() blocks until WorkManager answers. Any exception falls through to false, which
      // makes refresh() enqueue a new request.
      Future<List<WorkInfo>> future = WorkManager.getInstance(context).getWorkInfosByTag("app_risk_reminder");
      if(future.get().size() > 0){
        for (WorkInfo work : future.get()){
          String message = "\tSTATE=" + work.getState();

          // Only ENQUEUED work counts, so running or finished work with this tag does not prevent
          // scheduling.
          if(work.getState() == WorkInfo.State.ENQUEUED){
            return true;
          }
        }
      }
    } catch (Exception e) {
      String message = "\tException: " + e;
      
    }


    return false;
  }

  private void onBeforeCheck() {
    // No action
  }

  private boolean shouldNotify(){
    // Both conditions must hold: a scan newer than the last showing, and at least seven days since
    // that showing.
    return hasNewReport() && isOverThreshold();
  }

  private void postNotification() {
    NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (mgr != null) {
      // The fixed id 7690 makes repeated posts replace one notification, and cancelNotification
      // clears the same id.
      mgr.notify(7690, buildNotification(context));
    }
  }

  /* ---------------------------------- UI API ---------------------------------- */

  void checkAndNotify() {
    if(isEnabled()) {
      if(shouldNotify()) {
        postNotification();
      }
    }
  }

  public void cancelNotificationFor(String packageName){
    NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (mgr != null) {
      // Cancels by the pair of package-name tag and id 7691, which is separate from the report
      // notification's id 7690.
      mgr.cancel(packageName, 7691);
    }
  }

  /**
   * Immediately cancels notification.
   */
  public void cancelNotification() {
    NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (mgr != null) {
      mgr.cancel(7690);
    }
  }

  public List<String> getLaunchablePackages(){
    return ApkUtil.getAllLaunchablePackages(context, false);
  }

  public List<String> getNewlyUpdatedRiskyApps(){
    List<String> result = new ArrayList<>();

    List<String> packages = getLaunchablePackages();

    for(String pkgName : packages){
      long installUpdateTime = ApkUtil.getInstallUpdateDate(context, pkgName);

      // An app counts only if it was installed or updated after the last showing and its cached
      // risk report is also newer. Apps with no cached report are excluded.
      if(installUpdateTime > getLastShownDate()){
        AppRisk report = ZDetectionInternal.getAppRiskManager(context).getCached(pkgName);

        if(report != null && report.getReportDate() > getLastShownDate()){
          result.add(pkgName);
        }
      }
    }

    return result;
  }

  public int getDaysSinceShown() {
    long lastShownDate = getLastShownDate();
    long delta = System.currentTimeMillis()-lastShownDate;
    // Anything under one day reports 1 instead of 0; longer gaps truncate to whole days, so 2.9
    // days gives 2.
    return delta < TimeUnit.DAYS.toMillis(1) ? 1 : (int) TimeUnit.MILLISECONDS.toDays(delta);
  }

  public long getLastScanDate() {
    return ZipsStatistics.getLStat("STAT_APPRISK_SCAN_DATE");
  }

  public long getLastShownDate() {
    // The default is the current time, so before the first markShown() nothing is new and the
    // threshold is never reached.
    return PreferenceStore.getLongPref("APP_RISK_SHOWN_DATE", System.currentTimeMillis());
  }

  public void refresh() {
    if(isEnabled()){
      onBeforeCheck();

      checkAndNotify();

      // Avoids stacking requests, since AppRiskReminderWorker schedules the next run itself after
      // each check.
      if(!hasEnqueuedReminder()){
        scheduleReminderWork();
      }
    }
    else{
      cancelReminderWork();
      removeShortcuts();
      cancelNotification();
    }
  }

  public boolean isEnabled(){
    return ZipsStatistics.getBooleanStat("STAT_APPRISK_ENABLED", false);
  }

  void scheduleReminderWork(){
    try {
      // Targets the next 10:30 local time. The tag matches the one queried in hasEnqueuedReminder
      // and cancelled in cancelReminderWork.
      WorkManager.getInstance(context).enqueue(AppRiskReminderWorker.createDelayedRequest("app_risk_reminder", 10, 30));
    } catch (Throwable ignored) {
      
    }
  }

  public void markShown(){
    // Resets the baseline used by hasNewReport, isOverThreshold, getNewlyUpdatedRiskyApps and
    // getDaysSinceShown.
    PreferenceStore.putLongPref("APP_RISK_SHOWN_DATE", System.currentTimeMillis());
  }

  @Override
  public void onReportAvailable(AppRisk appRisk) {

    String message = "onReportAvailable: " + appRisk;
    
  }
}
