package com.prinevia.zips.blackberry;

import android.app.Activity;

import com.prinevia.zips.ZipsApp;

/**
 * BlackBerry Dynamics ("Good") sign-in. The Dynamics runtime is not part of this build, so the
 * integration is never enabled or configured: no Good token, no Good login path, and the
 * activity hooks have nothing to attach to.
 */
public class BlackberryManager {

    private final ZipsApp app;

    public BlackberryManager(ZipsApp app) {
        this.app = app;
    }

    public boolean isEnabled() {
        return false;
    }

    public boolean isActive() {
        return false;
    }

    public boolean isDeviceAdminConfigured() {
        return false;
    }

    public boolean isGoodAuthorized() {
        return false;
    }

    public void requestGoodAuthorization() {
        // no Dynamics runtime to authorize with
    }

    public void registerActivity(Activity activity) {
        // no Dynamics runtime to register with
    }

    public void attach(Activity activity) {
        // no Dynamics runtime to attach to
    }

    public void register(Activity activity) {
        // no Dynamics runtime to register with
    }

    public void setHostActivity(Activity activity) {
        // no Dynamics runtime to host
    }

    public String getToken() {
        return "";
    }

    public String getApplicationId() {
        return app.getPackageName();
    }

    public String getDeviceId() {
        return "";
    }

    public String getId() {
        return "";
    }

    public String getTenantId() {
        return "";
    }

    public String getAcceptor() {
        return "";
    }
}
