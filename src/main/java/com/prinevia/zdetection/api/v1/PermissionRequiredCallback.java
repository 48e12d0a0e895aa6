package com.prinevia.zdetection.api.v1;

/**
 * Told when the engine needs runtime permissions the app has not been granted.
 */
public interface PermissionRequiredCallback {

    void onPermissionsRequired(String... permissions);
}
