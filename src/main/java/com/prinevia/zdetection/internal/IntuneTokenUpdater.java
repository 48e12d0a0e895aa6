package com.prinevia.zdetection.internal;

import android.content.Context;

/**
 * Hands a renewed Intune token of a logged-in device to the backend.
 */
public class IntuneTokenUpdater {

    public static void update(Context context, String token) {
        BackendNotifier.notifyMamToken(context, token);
    }
}
