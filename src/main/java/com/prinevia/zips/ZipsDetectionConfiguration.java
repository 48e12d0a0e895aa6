package com.prinevia.zips;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.prinevia.zdetection.api.v1.Threat;
import com.prinevia.zdetection.internal.DefaultDetectionConfiguration;
import com.prinevia.zips.ui.PermissionJustificationActivity;
import com.prinevia.zips.ui.ThreatPopupActivity;

import gov.nyc.zips.R;

/**
 * The app's detection configuration: the notifications the engine and ZipsApp show, their
 * channels and the intents they open. Device id, certificates and auto-login come from the
 * engine's defaults.
 */
class ZipsDetectionConfiguration extends DefaultDetectionConfiguration {

    private static final String CHANNEL_ALERTS = "com.prinevia.zips.alerts";
    private static final String CHANNEL_STATUS = "com.prinevia.zips.status";

    private static final int FLAGS = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

    private static void createChannels(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ALERTS,
                        context.getString(R.string.notification_channel_alerts), NotificationManager.IMPORTANCE_HIGH));
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_STATUS,
                        context.getString(R.string.notification_channel_status), NotificationManager.IMPORTANCE_LOW));
            }
        }
    }

    private static NotificationCompat.Builder builder(Context context, String channel, CharSequence title, CharSequence text) {
        createChannels(context);
        return new NotificationCompat.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_running_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text));
    }

    private static PendingIntent openApp(Context context) {
        Intent intent = new Intent(context, ZipsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, 0, intent, FLAGS);
    }

    private static PendingIntent wifiAction(Context context, String action) {
        Intent intent = new Intent(context, VpnNotificationService.class);
        intent.putExtra(action, true);
        return PendingIntent.getService(context, action.hashCode(), intent, FLAGS);
    }

    @Override
    public Notification createRunningNotification(Context context) {
        return builder(context, CHANNEL_STATUS, context.getString(R.string.app_name), context.getString(R.string.notification_running))
                .setOngoing(true)
                .setContentIntent(openApp(context))
                .build();
    }

    @Override
    public Notification createThreatNotification(Context context, Threat threat) {
        return buildThreatNotification(context, threat);
    }

    @Override
    public Intent getJustificationIntent(Context context) {
        return new Intent(context, PermissionJustificationActivity.class);
    }

    /**
     * Opens the threat popup; without a popup for the threat, the app.
     */
    Notification buildThreatNotification(Context context, Threat threat) {
        Intent popup = ThreatPopupActivity.createPopupIntent(context, threat);
        PendingIntent contentIntent;
        if (popup != null) {
            popup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            contentIntent = PendingIntent.getActivity(context, threat.getThreatInternalID(), popup, FLAGS);
        } else {
            contentIntent = openApp(context);
        }

        return builder(context, CHANNEL_ALERTS, threat.getHumanThreatName(), String.valueOf(threat.getHumanThreatSummary()))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .build();
    }

    /**
     * The actions are handled by VpnNotificationService.
     */
    Notification buildUnsecuredWifiNotification(Context context, String ssid) {
        return builder(context, CHANNEL_ALERTS, context.getString(R.string.unsecured_wifi_network), ssid)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(openApp(context))
                .addAction(R.drawable.ic_running_notification, context.getString(R.string.protect_once), wifiAction(context, "PROTECT_ONCE"))
                .addAction(R.drawable.ic_running_notification, context.getString(R.string.protect_always), wifiAction(context, "PROTECT_ALWAYS"))
                .addAction(R.drawable.ic_running_notification, context.getString(R.string.trust_network), wifiAction(context, "TRUST"))
                .setDeleteIntent(wifiAction(context, "IGNORE"))
                .build();
    }

    /**
     * Shown while the phishing-protection VPN runs in the foreground.
     */
    Notification buildVpnNotification(Context context) {
        return builder(context, CHANNEL_STATUS, context.getString(R.string.site_insight_title), context.getString(R.string.notification_running))
                .setOngoing(true)
                .setContentIntent(openApp(context))
                .build();
    }

    /**
     * Another app's always-on VPN keeps ours from starting; opens the VPN settings.
     */
    Notification buildAlwaysOnVpnNotification(Context context) {
        Intent settings = new Intent(Settings.ACTION_VPN_SETTINGS);
        settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return builder(context, CHANNEL_ALERTS, context.getString(R.string.app_name), context.getString(R.string.always_on_vpn_conflict))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, settings, FLAGS))
                .build();
    }

    Notification buildLogoutNotification(Context context, String reason) {
        return builder(context, CHANNEL_ALERTS, context.getString(R.string.app_name), reason)
                .setAutoCancel(true)
                .setContentIntent(openApp(context))
                .build();
    }

    Notification buildEulaNotification(ZipsApp app, String title, String text, boolean ongoing) {
        return builder(app, CHANNEL_ALERTS, title, text)
                .setOngoing(ongoing)
                .setContentIntent(openApp(app))
                .build();
    }

    /**
     * Asks the user to open the app to finish the sign-in, which needs an activity.
     */
    Notification buildLocaleNotification(ZipsApp app) {
        return builder(app, CHANNEL_ALERTS, app.getString(R.string.app_name), app.getString(R.string.tap_to_log_in))
                .setAutoCancel(true)
                .setContentIntent(openApp(app))
                .build();
    }

    Notification buildIntentNotification(ZipsApp app, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return builder(app, CHANNEL_ALERTS, app.getString(R.string.app_name), app.getString(R.string.site_insight_title))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(app, 1, intent, FLAGS))
                .build();
    }
}
