/*
 * Connects a DirectoryWatcher to an AndroidEventMonitor by passing each file event, together with
 * the monitor given at construction, to AndroidEventMonitor.handleFileEvent.
 */
package com.prinevia.zdeviceevents;

import java.io.File;

class ListenerAdapter implements DirectoryWatcher.Listener {
    private final AndroidEventMonitor forwarder;

    public ListenerAdapter(final AndroidEventMonitor forwarder) {
        this.forwarder = forwarder;
    }

    @Override // com.prinevia.zdeviceevents.DirectoryWatcher.Listener
    public void onFileEvent(final int event, final File resultFile) {
        AndroidEventMonitor.handleFileEvent(forwarder, event, resultFile);
    }
}
