package com.prinevia.zdetection.vulntests;

import android.content.Context;
import android.content.Intent;

/**
 * Handles one package broadcast of a {@link PackageAddedReceiver} on its worker thread.
 */
class PackageIntentTask implements Runnable {

    private final PackageAddedReceiver receiver;
    private final Context context;
    private final Intent intent;

    PackageIntentTask(PackageAddedReceiver receiver, Context context, Intent intent) {
        this.receiver = receiver;
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        PackageAddedReceiver.dispatch(receiver, context, intent);
    }
}
