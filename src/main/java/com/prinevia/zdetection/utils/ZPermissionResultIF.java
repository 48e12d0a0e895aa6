package com.prinevia.zdetection.utils;

import android.content.Intent;

import java.util.List;

/**
 * Receives the outcome of a {@link ZPermissionChecker} check.
 */
public interface ZPermissionResultIF {

    /**
     * @return the screen that explains the permissions before they are asked for, or null
     */
    Intent getJustificationIntent();

    void onPermissionResult(List<String> permissionsGranted, List<String> permissionsDenied, List<String> permissionsDontAsk);
}
