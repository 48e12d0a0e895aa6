package com.prinevia.zdetection.internal;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.prinevia.zdetection.api.v1.Threat;

import java.util.List;

/**
 * What the host app supplies to the engine: its notifications, the screen that explains a
 * permission request, the device id, whether the engine logs in on its own, and the certificates
 * it trusts. DefaultDetectionConfiguration holds the defaults.
 */
public abstract class DetectionConfiguration {

    public abstract Notification createPermissionNotification(Context context, Intent intent, List<String> requiredPermissions);

    public abstract Notification createRunningNotification(Context context);

    public abstract Notification createThreatNotification(Context context, Threat threat);

    public abstract String getDeviceId(Context context);

    public abstract Intent getJustificationIntent(Context context);

    public abstract boolean shouldAttemptAutoLogin();

    public abstract String getSupportedCertificates();
}
