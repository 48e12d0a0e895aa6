package com.prinevia.zips.ui;

import android.view.View;

/**
 * Override closes the background dialog without running its task.
 */
class OverrideClickListener implements View.OnClickListener {
    private final BackgroundDialogActivity activity;

    OverrideClickListener(BackgroundDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finishAction = null;
        activity.finish();
    }
}
