/*
 * Keeps a foreground service running while detection is active, showing the configuration's
 * running notification. start builds that notification first and launches the service only when
 * one exists. On API 26 and up it uses startForegroundService, and onStartCommand then calls
 * startForeground with the stored notification. The static started flag is set by start and
 * onCreate and cleared by stop and onDestroy, so repeated start or stop calls do nothing.
 */
package com.prinevia.zdetection.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zlog.ZLog;

public class DetectionService extends Service {
    /**
     * Static, so the callers and the running service instance share it.
     */
    public static boolean started = false;
    private static Notification notification = null;
    private final IBinder binder = new DetectionBinder();

    public static void start(Context context) {
        if(!started) {
            notification = ZDetectionInternal.getConfiguration().createRunningNotification(context);
            // With no notification the service is not started: a service started with
            // startForegroundService must call startForeground.
            if(!((notification == null))) {
                started = true;
                Intent i = new Intent(context, DetectionService.class);
                if(!(Build.VERSION.SDK_INT < 26)) {
                    context.startForegroundService(i);
                } else {
                    context.startService(i);
                }
            }
        }
    }

    private static void log(String message, Object... args) {
        ZLog.i("DetectionService: " + message, args);
    }

    public static void stop(Context context) {
        if(!!(started)) {
            started = false;
            Intent i = new Intent(context, DetectionService.class);
            context.stopService(i);
            notification = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        log("onCreate");
        started = true;
    }

    @Override
    public void onDestroy() {
        log("onDestroy");
        started = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("onStartCommand");
        // Below API 26 the service was started with startService, so it stays in the background
        // and is not recreated if killed.
        if(Build.VERSION.SDK_INT < 26) {
            return START_NOT_STICKY;
        }
        if(!(notification == null)) {
            // 7337 is the notification id; startForeground needs a non-zero id.
            startForeground(7337, notification);
        } else {
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    public class DetectionBinder extends Binder {
    }
}
