package com.prinevia.zdeviceevents;

import android.content.Context;
import android.os.Environment;
import android.os.FileObserver;

import java.io.File;

/**
 * Passes file events of the public download directory to the device-event bus, where the rule
 * engine's watch rules pick them up.
 */
public class AndroidEventMonitor {
    static final String FILE_EVENT = "com.prinevia.android.file_event";

    private DirectoryWatcher watcher;

    public synchronized void enable(Context context) {
        if (watcher != null) {
            return;
        }
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        watcher = new DirectoryWatcher(downloads.getAbsolutePath(), FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO,
                new ListenerAdapter(this));
        watcher.startWatching();
    }

    public synchronized void disable(Context context) {
        if (watcher != null) {
            watcher.stopWatching();
            watcher = null;
        }
    }

    static void handleFileEvent(AndroidEventMonitor monitor, int event, File file) {
        ZDeviceEvents.getInstance().submit(FILE_EVENT, JSON.put("event", event).and("path", file.getAbsolutePath()).toString());
    }
}
