/*
 * Receives the broadcast that carries the outcome of a permission check and passes it on to the
 * checker it was built with. The granted, denied and permanently denied permission names are read
 * from the intent extras, and each entry is logged. Granted permissions are then passed to the
 * checker one at a time. After that the checker is told that processing has finished, and its
 * callback, if one is set, receives all three lists in that order.
 */
package com.prinevia.zdetection.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.internal.ZDetectionInternal;

import java.util.ArrayList;

class PermissionResultReceiver extends BroadcastReceiver {
    /**
     * Reference to the checker
     */
    final ZPermissionChecker checker;

    PermissionResultReceiver(final ZPermissionChecker checker) {
        this.checker = checker;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        checker.logD("Received: " + intent.getAction());
        // A broadcast with no action is ignored; the flag keeps the equals call below from running
        // on a null action.
        boolean go = true;
        if (intent.getAction() == null) {
            go = false;
        }
        if ( go ){
            
        // Only this action is handled; any other action falls through with nothing done, so
        // neither the checker nor the callback hears about it.
        if (intent.getAction().equals("permission.check.result")) {
            final ArrayList<String> granted = intent.getStringArrayListExtra("granted_key");
            final ArrayList<String> denied = intent.getStringArrayListExtra("denied_key");
            final ArrayList<String> deniedDontAsk = intent.getStringArrayListExtra("denied_dont_ask_key");
            // Only granted permissions are forwarded to the checker one by one; denied and
            // permanently denied ones are only logged, at WARNING level.
            for (final String permission: granted) {
                checker.logD("Permission Granted: " + permission);
                ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Permission granted: " + permission);
                checker.onPermissionGranted(context, permission);
            }
            for (final String permission: denied) {
                checker.logD("Permission Denied: " + permission);
                ZDetectionInternal.logEvent(ZLogLevel.WARNING, "Permission denied: " + permission);
            }

            for (final String permission: deniedDontAsk) {
                checker.logD("Permission Denied Don't Ask: " + permission);
                ZDetectionInternal.logEvent(ZLogLevel.WARNING, "Permission denied forever: " + permission);
            }

            checker.logD("Processed all permission responses..");

            // This runs after every granted permission has been forwarded and before the callback,
            // so the checker's state is updated by the time the callback sees the lists.
            checker.onPermissionResultsProcessed();

            // With no callback registered, the checker still gets the results; only the callback
            // step is skipped.
            if (checker.permissionCheckCallback != null) {
                checker.permissionCheckCallback.onPermissionResult(granted, denied, deniedDontAsk);
            } else {
                checker.logD("permissionCheckCallback is NULL");
            }
        }
      }
    }
}
