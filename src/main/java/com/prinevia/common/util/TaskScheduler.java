package com.prinevia.common.util;

import com.prinevia.zdetection.utils.ThreadingHelper;

/**
 * Runs tasks off the caller's thread, on the shared {@link ThreadingHelper} thread.
 */
public class TaskScheduler {

    private static final TaskScheduler instance = new TaskScheduler();

    public static TaskScheduler getInstance() {
        return instance;
    }

    /**
     * @param delay delay in milliseconds
     */
    public void schedule(Runnable task, long delay) {
        ThreadingHelper.getInstance().submit(task, delay);
    }
}
