package com.prinevia.zdetection.utils;

import com.prinevia.zlog.ZLog;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs submitted tasks on a single shared scheduled thread.
 */
public class ThreadingHelper
{

    /**
     * One shared helper; it is created on the first call to getInstance.
     */
    private static ThreadingHelper instance;
    private static ScheduledExecutorService executor;
    private final Object lock = new Object();

    // Returns the task unchanged.
    private static Runnable wrapTask( final Runnable task )
    {
        return task;
    }

    public static ThreadingHelper getInstance() {
        if (( instance == null )) {
            instance = new ThreadingHelper();
        }
        return instance;
    }

    private ScheduledExecutorService getExecutor()
    {
        synchronized (lock) {
            // The executor is created on first use and then reused, so every task runs on the same
            // single thread, one at a time.
            if (( executor == null )) {
                // create the executor when needed.
                executor = Executors.newSingleThreadScheduledExecutor();
            }
            return executor;
        }
    }

    private static void logWarning(String msg)
    {
        ZLog.w("ThreadingHelper: " + msg);
    }

    private static void logInfo(String msg)
    {
        ZLog.i("ThreadingHelper: " + msg);
    }

    /**
     * Submit a task to be handled.
     * @param task task to run
     * @param delay delay in milliseconds; the task is run right away if it is not positive
     */
    public void submit( Runnable task, long delay )
    {
        logInfo( "submit: " + task + " delay=" + delay );

        // A null task is only logged; nothing is scheduled.
        if (( task != null )) {
            try {
                // A zero or negative delay queues the task to run as soon as the thread is free.
                if (( delay > 0 )) {
                    getExecutor().schedule( wrapTask( task ), delay, TimeUnit.MILLISECONDS );
                } else {
                    getExecutor().submit( wrapTask( task ) );
                }
            } catch ( Throwable e ) {
                // a task that cannot be submitted is dropped
            }
        } else {
            logWarning( "Null task was passed in..." );
        }
    }
}
