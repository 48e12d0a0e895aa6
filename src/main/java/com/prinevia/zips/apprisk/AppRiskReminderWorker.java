package com.prinevia.zips.apprisk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.prinevia.zips.ZipsApp;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Worker responsible for checking if due for a reminder (new report available).
 */
public class AppRiskReminderWorker extends Worker {

  public AppRiskReminderWorker(@NonNull Context context, @NonNull WorkerParameters params) {
    super(context, params);
  }

  /**
   * Creates a new delayed WorkRequest to be queued.
   * @param tag id of the job.
   * @param launchHour hour during the day when to launch the request.
   * @param launchMinute minute when to launch the request.
   * @return work request to be launched.
   */
  @NonNull
  static OneTimeWorkRequest createDelayedRequest(@NonNull String tag, int launchHour, int launchMinute) {
    Calendar calendar = Calendar.getInstance();

    long currentTime = calendar.getTimeInMillis();

    // The +1 margin also moves launches in the last minute before the target to the next day. With
    // a 10:30 target, any time from 10:29 onward gives tomorrow at 10:30, about 1441 minutes away.
    if (calendar.get(Calendar.HOUR_OF_DAY) > launchHour || (calendar.get(Calendar.HOUR_OF_DAY) == launchHour && calendar.get(Calendar.MINUTE) + 1 >= launchMinute)) {
      // If it's already past the launch time, we should launch the next day.
      calendar.add(Calendar.DAY_OF_MONTH, 1);
    }

    calendar.set(Calendar.HOUR_OF_DAY, launchHour);
    calendar.set(Calendar.MINUTE, launchMinute);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);

    long scheduledTime = calendar.getTimeInMillis();
    // Example: created at 08:15:20 for 10:30 gives 2h 14m 40s, which is 8,080,000 ms.
    long initialDelayMillis = scheduledTime - currentTime;

    String alarmDelayMessage =  "create("+tag+") for " + TimeUnit.MILLISECONDS.toMinutes(initialDelayMillis)+" minutes from now";
    

    return new OneTimeWorkRequest.Builder(AppRiskReminderWorker.class)
        .setInitialDelay(initialDelayMillis, TimeUnit.MILLISECONDS)
        .addTag(tag)
        .build();
  }

  @Override
  public void onStopped() {
    super.onStopped();

    String message = "onStopped: " + getId();
    
  }

  @Override
  @NonNull()
  public ListenableWorker.Result doWork() {
    String message = "doWork: " + getId();
    
    // With no manager, nothing is checked or rescheduled, so the daily chain ends here.
    if (ZipsApp.getInstance().getAppRiskManager() != null) {
      ZipsApp.getInstance().getAppRiskManager().checkAndNotify();
      // schedule new work.
      ZipsApp.getInstance().getAppRiskManager().scheduleReminderWork();
    }
    return ListenableWorker.Result.success();
  }

}
