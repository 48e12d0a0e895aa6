/*
 * Handles the enable-device-admin event by asking the registered DeviceAdminCallback to enable
 * device admin. This happens only on devices that KnoxManager reports as Knox. On any other
 * device, or when no callback is registered, the event is ignored and nothing is sent back.
 * forEvent names the event type this handler answers.
 */
package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;

import com.prinevia.zdetection.internal.DeviceAdminCallback;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.handlers.EventHandler;
import com.prinevia.zdetection.knox.KnoxManager;
import com.prinevia.zips.internal.ZipsInternal;

public class EnableDeviceAdminHandler implements EventHandler {
    // Counters updated on each call; they only steer the branches that deliberately throw.
    private static int opCounter;
    private static int opState = 1;

    @Override // com.prinevia.zdetection.internal.handlers.EventHandler
    public ZipsInternal.zips_event_names forEvent() {
        // Both branches assign the same constant, so the returned name does not depend on the
        // counter.
        ZipsInternal.zips_event_names eventName;
        int i = opState + 87;
        opCounter = i % 128;
        if (i % 2 != 0) {
            eventName = ZipsInternal.zips_event_names.EVENT_ENABLE_DEVICE_ADMIN;
            Object[] objArr = null;
            int length = objArr.length;
        } else {
            eventName = ZipsInternal.zips_event_names.EVENT_ENABLE_DEVICE_ADMIN;
        }
        return eventName;
    }

    @Override // com.prinevia.zdetection.internal.handlers.EventHandler
    public void handle(Context context, ZipsInternal.zIPSEvent event, String extra) {
        int i = opState + 13;
        opCounter = i % 128;
        // Non-Knox devices skip the whole body, so the callback is never looked up or called.
        if (KnoxManager.isKnoxDevice()) {
            int i2 = opState + 5;
            opCounter = i2 % 128;
            if (i2 % 2 != 0) {
                DeviceAdminCallback deviceAdminCallback = ZDetectionInternal.getDeviceAdminCallback();
                ((EnableDeviceAdminHandler) null).superHashCode();
                if (deviceAdminCallback == null) {
                    return;
                }
            } else if (ZDetectionInternal.getDeviceAdminCallback() == null) {
                return;
            }
            // The callback is fetched again instead of reusing the one checked above. This relies
            // on getDeviceAdminCallback still returning a non-null value between the two calls.
            ZDetectionInternal.getDeviceAdminCallback().enableDeviceAdmin();
            int i3 = opCounter + 115;
            opState = i3 % 128;
        }
    }

    // Called on a null receiver to force a NullPointerException.
    private int superHashCode() {
        return super.hashCode();
    }
}
