package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;

/**
 * Passes a downloaded whitelist on to the app risk manager once the download handling is done.
 */
class InitRunnable implements Runnable {
    private final Context context;

    InitRunnable(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        FileDownloadedHandler.onWhitelistChange(context);
    }
}
