package com.prinevia.zdetection.api.v1.siteinsight;

import android.app.Notification;
import android.content.Context;

/**
 * Supplies the foreground notification shown while the local VPN runs.
 */
public interface VpnNotificationCallback {

    Notification onVpnNotificationRequired(Context context);
}
