/*
 * Event carrying the package name of an uninstalled app. It is built only through create, because
 * the constructor is private, and the name is fixed after construction.
 */
package com.prinevia.zips.bus.events;

/**
 * Sent when an app is uninstalled.
 */
public class AppUninstalledEvent {

    private String packageName;

    private AppUninstalledEvent(String packageName) {
        this.packageName = packageName;
    }

    public static AppUninstalledEvent create(String packageName) {
        return new AppUninstalledEvent(packageName);
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    public String toString() {
        return "AppUninstalledEvent: " + packageName;
    }
}
