package com.prinevia.zdetection.utils;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.prinevia.zdetection.service.ZPermissionCheckActivity;
import com.prinevia.zlog.ZLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Asks the user for permissions through {@link ZPermissionCheckActivity}; the result comes back as a
 * "permission.check.result" broadcast to a {@link PermissionResultReceiver}. Also counts how often
 * each permission was asked for.
 */
public class ZPermissionChecker {

    private static final String PREFERENCES_NAME = "permission_checker";
    private static final String REQUEST_COUNT_PREFIX = "request_count_";
    private static final String LAUNCH_COUNT_KEY = "launch_count";

    /**
     * Gets the lists of the running check; may be null.
     */
    ZPermissionResultIF permissionCheckCallback;

    private final Context context;
    private final boolean verbose;
    private boolean alwaysShowJustification;
    private List<String> requiredPermissions = new ArrayList<>();
    private PermissionResultReceiver resultReceiver;

    public ZPermissionChecker(Context context) {
        this(context, true);
    }

    /**
     * @param verbose whether the steps of a check are logged
     */
    public ZPermissionChecker(Context context, boolean verbose) {
        this.context = context.getApplicationContext();
        this.verbose = verbose;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return how often the permission was asked for
     */
    public static int getPermissionRequestCount(Context context, String permission) {
        return getPreferences(context).getInt(REQUEST_COUNT_PREFIX + permission, 0);
    }

    public static void incrementPermissionRequestCount(Context context, String permission) {
        getPreferences(context).edit().putInt(REQUEST_COUNT_PREFIX + permission, getPermissionRequestCount(context, permission) + 1).apply();
    }

    public void incrementLaunchCount() {
        SharedPreferences preferences = getPreferences(context);
        preferences.edit().putInt(LAUNCH_COUNT_KEY, preferences.getInt(LAUNCH_COUNT_KEY, 0) + 1).apply();
    }

    void logD(String message) {
        if (verbose) {
            ZLog.d("ZPermissionChecker: " + message);
        }
    }

    public boolean getAlwaysShowJustification() {
        return alwaysShowJustification;
    }

    public void setAlwaysShowJustification(boolean alwaysShowJustification) {
        this.alwaysShowJustification = alwaysShowJustification;
    }

    public void setRequiredPermissions(List<String> permissions) {
        requiredPermissions = new ArrayList<>(permissions);
    }

    /**
     * @return the permissions the app's manifest asks for
     */
    public ArrayList<String> getPermissionsFromManifest() {
        try {
            String[] requested = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            return requested == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(requested));
        } catch (PackageManager.NameNotFoundException e) {
            return new ArrayList<>();
        }
    }

    /**
     * Checks the permissions set with {@link #setRequiredPermissions(List)}.
     */
    public void checkPermissions(ZPermissionResultIF callback) {
        checkPermissions(callback, requiredPermissions);
    }

    /**
     * Asks for the permissions; the callback gets the granted, denied and denied-for-good lists.
     */
    public void checkPermissions(ZPermissionResultIF callback, List<String> permissions) {
        logD("checkPermissions(): " + permissions);
        permissionCheckCallback = callback;
        if (resultReceiver == null) {
            resultReceiver = new PermissionResultReceiver(this);
            ContextCompat.registerReceiver(context, resultReceiver, new IntentFilter("permission.check.result"), ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        ZPermissionCheckActivity.start(context, new ArrayList<>(permissions), callback.getJustificationIntent(), alwaysShowJustification);
    }

    /**
     * A granted permission counts as asked for, so its justification is not shown again.
     */
    void onPermissionGranted(Context context, String permission) {
        if (getPermissionRequestCount(context, permission) == 0) {
            incrementPermissionRequestCount(context, permission);
        }
    }

    /**
     * The check is over: no further results are awaited.
     */
    void onPermissionResultsProcessed() {
        if (resultReceiver != null) {
            context.unregisterReceiver(resultReceiver);
            resultReceiver = null;
        }
    }
}
