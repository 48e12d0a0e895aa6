package com.prinevia.zips.ui;

import android.view.View;

/**
 * OK closes the background dialog; finish() then runs the dialog's task.
 */
class OkClickListener implements View.OnClickListener {
    private final BackgroundDialogActivity activity;

    OkClickListener(BackgroundDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
