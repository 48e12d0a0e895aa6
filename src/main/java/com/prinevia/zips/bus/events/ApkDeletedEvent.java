/*
 * Event carrying the name of a deleted apk. The constructor is private, so instances come from
 * create, and toString puts the name into log text.
 */
package com.prinevia.zips.bus.events;

/**
 * Sent when an apk is deleted.
 */
public class ApkDeletedEvent {

    private String apkName;

    private ApkDeletedEvent(String apkName) {
        this.apkName = apkName;
    }

    public static ApkDeletedEvent create(String apkName) {
        return new ApkDeletedEvent(apkName);
    }

    public String getApkName() {
        return apkName;
    }

    @Override
    public String toString() {
        return "ApkDeletedEvent: " + apkName;
    }
}
