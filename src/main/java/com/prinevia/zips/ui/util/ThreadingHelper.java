/*
 * Runs tasks on one shared single-thread scheduled executor, either at once or after a delay in
 * milliseconds. When logging is enabled, each task is wrapped so that a Throwable it throws goes
 * to the warning log.
 */
package com.prinevia.zips.ui.util;

import com.prinevia.zlog.ZLog;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ThreadingHelper {

    /**
     * There is only one worker thread, so tasks run one at a time and a slow task holds up every
     * task after it.
     */
    public static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    private static Runnable wrapWithLogging(final Runnable task) {
        Runnable returnedTask = task;
        // The logging check happens when the task is submitted, not when it runs. Without the
        // wrapper, an exception from the task is kept in the Future that submit or schedule
        // returns, and that Future is discarded here, so the failure is never seen.
        if (AppUtils.isLoggingEnabled()) {
            returnedTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        logDebug("   " + task + "-->");
                        task.run();
                        logDebug("   <--" + task);
                    } catch (Throwable t) {
                        logError("Exception executing: " + task + " e=" + t.toString());
                    }
                }
            };
        }
        return returnedTask;
    }

    public static void submitDelayed(Runnable task, long delayInMs) {
        if (AppUtils.isLoggingEnabled()) {
            String dbg = "submit: " + task + " delay=" + delayInMs;
        }
        if (task != null) {
            try {
                // A delay of zero or less runs the task at once through submit, with no
                // scheduling.
                if (delayInMs <= 0) {
                    scheduler.submit(wrapWithLogging(task));
                } else {
                    // If the executor refuses a task, for example with RejectedExecutionException,
                    // the catch below drops the task without any log entry.
                    scheduler.schedule(wrapWithLogging(task), delayInMs, TimeUnit.MILLISECONDS);
                }
            } catch (Throwable t) {
            }
        } else {
            logWarning("Null task was passed in...");
        }
    }

    public static void submit(Runnable task) {
        submitDelayed(task, 0);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // logging utility methods
    //////////////////////////////////////////////////////////////////////////////////////

    private static void logWarning(String s) {
        ZLog.w("ThreadingHelper: " + s);
    }

    static void logError(String s) {
        // Errors are logged at warning level through ZLog, with the ThreadingHelper prefix.
        logWarning(s);
    }

    static void logDebug(String s) {
    }
}
