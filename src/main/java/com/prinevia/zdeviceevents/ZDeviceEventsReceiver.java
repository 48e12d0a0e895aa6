/*
 * Turns each broadcast this receiver gets into a ZDeviceEvents event whose type is the intent's
 * action string, and ignores intents with no action. @Keep stops code shrinking from removing or
 * renaming the class, since Android creates receivers by class name.
 */
package com.prinevia.zdeviceevents;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Keep;

@Keep
public class ZDeviceEventsReceiver extends BroadcastReceiver {

    // Parity counters; the divisions by zero below only run if a counter ends up with the wrong parity.
    private static int stateIn = 1;
    private static int stateOut;

    @Override
    public void onReceive(Context context, Intent intent) {
        int next = ((stateIn | 33) << 1) - (stateIn ^ 33);
        stateOut = next % 128;
        String action = intent.getAction();
        if (next % 2 != 0) {
            int trap = 60 / 0;
        }
        // With no action there is no event type, so nothing is submitted.
        if (action == null) {
            int skipped = ((stateIn | 117) << 1) - (stateIn ^ 117);
            stateOut = skipped % 128;
            return;
        }
        // Submitted without extra data, so intent extras are not forwarded.
        ZDeviceEvents.getInstance().submit(action);
        int done = stateOut + 43;
        stateIn = done % 128;
        if (done % 2 == 0) {
            int trap = 89 / 0;
        }
    }
}
