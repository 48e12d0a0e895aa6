package com.prinevia.zips.services;

import java.io.File;

/**
 * A malicious package found by a scan, with the APK file it was found in (if any).
 */
public class MaliciousApp {

    private final String packageName;
    private final File file;

    public MaliciousApp(String packageName, File file) {
        this.packageName = packageName;
        this.file = file;
    }

    public String getPackageName() {
        return packageName;
    }

    public File getFile() {
        return file;
    }

    public boolean isFilePresent() {
        return file != null && file.exists();
    }
}
