package com.prinevia.core.util;

import android.content.Context;

import com.prinevia.zdetection.utils.ZPermissionChecker;

/**
 * How often each permission was asked for, as counted by {@link ZPermissionChecker}.
 */
public class PermissionChecker {

    private final Context context;

    public PermissionChecker(Context context) {
        this.context = context;
    }

    /**
     * @param verbose kept for the callers; counting logs nothing
     */
    public PermissionChecker(Context context, boolean verbose) {
        this.context = context;
    }

    public int getRequestCount(String permission) {
        return ZPermissionChecker.getPermissionRequestCount(context, permission);
    }

    public void recordRequest(String permission) {
        ZPermissionChecker.incrementPermissionRequestCount(context, permission);
    }
}
