package com.prinevia.zdetection.internal;

import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

/**
 * Periodic work queued by DetectionWorkerManager under a unique name. Each run tells the manager
 * it started (which (re)starts detection) and keeps the app running in the background until a
 * later worker has started, WorkManager stops it, or its time is up.
 */
public class DetectionWorker extends Worker {

    /** Stays below WorkManager's ten-minute limit for one run. */
    private static final long MAX_RUN_MILLIS = TimeUnit.MINUTES.toMillis(9);

    private long startTime;

    public DetectionWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        startTime = System.currentTimeMillis();
        DetectionWorkerManager manager = DetectionWorkerManager.getInstance();
        manager.onWorkerStarted(this);
        while (!isStopped()
                && !manager.hasStartTimeAfter(this)
                && System.currentTimeMillis() - startTime < MAX_RUN_MILLIS) {
            SystemClock.sleep(1000L);
        }
        manager.onWorkerStopped(this);
        return Result.success();
    }

    String getWorkerId() {
        return getId().toString();
    }

    /**
     * The unique work name, which the work carries as its tag beside the class-name tag that
     * WorkManager adds.
     */
    String getWorkerName() {
        for (String tag : getTags()) {
            if (!tag.equals(getClass().getName())) {
                return tag;
            }
        }
        return getWorkerId();
    }

    Long getStartTime() {
        return startTime;
    }
}
