package com.prinevia.zips.app;

import android.content.Context;

import com.prinevia.zips.ZipsApp;

/**
 * The application context for components that run without an activity.
 */
public class AppContextHolder {

    public static Context getContext() {
        return ZipsApp.getInstance().getApplicationContext();
    }
}
