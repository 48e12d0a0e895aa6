package com.prinevia.zips.ui;

/**
 * Closes the background dialog when its timer runs out; finish() then runs the dialog's task.
 */
class DelayedDismissTask implements Runnable {
    private final BackgroundDialogActivity activity;

    DelayedDismissTask(BackgroundDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.finish();
    }
}
