package com.prinevia.zdetection.internal;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

/**
 * A DetectionWorker run that waits until the device is plugged in.
 */
public class PluggedInDetectionWorker extends DetectionWorker {

    public PluggedInDetectionWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Queues one run under the given job id; a run of that id still waiting is kept.
     */
    static void enqueueWork(Context context, int jobId) {
        String name = "PLUGGED_IN_" + jobId;
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PluggedInDetectionWorker.class)
                .setConstraints(new Constraints.Builder().setRequiresCharging(true).build())
                .addTag(name)
                .build();
        WorkManager.getInstance(context).enqueueUniqueWork(name, ExistingWorkPolicy.KEEP, request);
    }
}
