/*
 * Watches a directory tree by keeping one PathObserver per directory in a map keyed by path and
 * reporting their events to a single Listener. startWatching walks the tree from rootPath with a
 * stack and registers an observer for every directory it reaches, at any depth. Each PathObserver
 * then keeps the map current as the tree changes: a newly created subdirectory gets its own
 * observer, and a directory reporting its own deletion loses its observer. Events pass through
 * handleEvent, which trims the event code to its low 12 bits before calling the listener, and
 * stopWatching stops and drops all observers.
 */
package com.prinevia.zdeviceevents;

import android.os.FileObserver;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * An observer which recursively watches for events in a directory and its sub-directories.
 */
class DirectoryWatcher extends FileObserver {
    // Parity counters; the traps below only fire if a counter ends up with the wrong parity.
    private static int sHashSeed = 1;
    private static int sHashIndex;
    /**
     * Keyed by the path string passed to watch: rootPath as given, subdirectories by absolute
     * path. Every change to the map happens while holding a lock on the map itself.
     */
    private final Map<String, FileObserver> observers;
    private Listener listener;
    /**
     * Event mask given to every PathObserver. The constructor always adds the create and
     * delete-self bits so that the tree can be tracked.
     */
    private int mask;
    private String rootPath;

    /**
     * Implement this interface to be called when a file system event happens inside a DirectoryWatcher
     */
    interface Listener {

        /**
         * This event is called when a file system event occurs
         *
         * @param i    the type of event which occurred, masked with 0xfff
         * @param file the file where the event occurred
         */
        void onFileEvent(int i, File file);
    }

    /**
     * Watches one directory and forwards its events to the enclosing DirectoryWatcher. It also
     * updates the observer map when a subdirectory appears or the directory itself is deleted.
     */
    private class PathObserver extends FileObserver {
        private static int sStateOut = 0;
        private static int sStateIn = 1;
        private String path;

        public PathObserver(String path, int i) {
            super(path, i);
            this.path = path;
        }

        @Override
        public void onEvent(int i, String str) {
            // The counter updates in this class use forms that each equal a plain sum: (a ^ b) +
            // ((a & b) << 1), ((a | b) << 1) - (a ^ b) and (a & b) + (a | b) all give a + b. For
            // example, with a = 0 and b = 123, the first gives 123 + 0 = 123.
            int i1 = (sStateOut ^ 123) + ((sStateOut & 123) << 1);
            sStateIn = i1 % 128;
            if (i1 % 2 == 0) {
                int trap = 11 / 0;
            }
            File resultFile;
            // A null name means the event concerns the watched directory itself, as with
            // delete-self, so the file is the directory. Otherwise the name is relative to it.
            if (str == null) {
                resultFile = new File(this.path);
            } else {
                resultFile = new File(this.path, str);
            }
            // Keeps the low 12 bits (0xfff) of the event code, so a code with higher flag bits
            // set, such as 0x40000100, still compares as 256.
            int i4 = i & 4095;
            // 256 is a create event, 1024 a delete-self event
            if (i4 != 256) {
                if (i4 == 1024) {
                    // The directory itself is gone, so its observer is stopped and removed from
                    // the map.
                    DirectoryWatcher.callUnwatch(DirectoryWatcher.this, this.path);
                    int i2 = ((sStateIn | 57) << 1) - (sStateIn ^ 57);
                    sStateOut = i2 % 128;
                }
            } else if (DirectoryWatcher.callIsSubdirectory(DirectoryWatcher.this, resultFile)) {
                int i2 = sStateIn + 90 - 1;
                sStateOut = i2 % 128;
                // A new subdirectory gets one observer, registered by absolute path. Its existing
                // contents are not scanned here.
                DirectoryWatcher.callWatch(DirectoryWatcher.this, resultFile.getAbsolutePath());
                if (i2 % 2 != 0) {
                    int trap = 46 / 0;
                }
            }
            // Every event, including create and delete-self, is then passed on to the listener
            // with the full file.
            DirectoryWatcher.callHandleEvent(DirectoryWatcher.this, i, resultFile);
            int i3 = sStateIn + 63;
            sStateOut = i3 % 128;
            if (i3 % 2 != 0) {
                int length = ((Object[]) null).length;
            }
        }

    }

    /**
     * Masks the event to its low 12 bits and hands it to the listener if one was set. A null
     * listener drops the event.
     */
    private void handleEvent(int i, File file) {
        int i1 = sHashSeed + 5;
        sHashIndex = i1 % 128;
        if (i1 % 2 != 0) {
            int trap = 6 / 0;
        }
        if (this.listener != null) {
            int i2 = sHashIndex + 65;
            sHashSeed = i2 % 128;
            this.listener.onFileEvent(i & 4095, file);
            int i3 = (sHashIndex ^ 45) + ((sHashIndex & 45) << 1);
            sHashSeed = i3 % 128;
        }
        int i4 = (sHashSeed ^ 43) + ((sHashSeed & 43) << 1);
        sHashIndex = i4 % 128;
    }

    /**
     * True only for an existing directory whose name is neither . nor .., so the tree walk never
     * loops back to the same directory or its parent.
     */
    private boolean isSubdirectory(File file) {
        int i = (sHashSeed ^ 113) + ((sHashSeed & 113) << 1);
        sHashIndex = i % 128;
        boolean result = false;
        if (file.isDirectory()) {
            int i2 = (sHashIndex & 59) + (sHashIndex | 59);
            sHashSeed = i2 % 128;
            if (!file.getName().equals(".")) {
                int i3 = sHashIndex + 91;
                sHashSeed = i3 % 128;
                if (!file.getName().equals("..")) {
                    int i4 = (sHashSeed & 35) + (sHashSeed | 35);
                    sHashIndex = i4 % 128;
                    result = true;
                }
            }
        }
        int i5 = ((sHashIndex | 7) << 1) - (sHashIndex ^ 7);
        sHashSeed = i5 % 128;
        if (i5 % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        return result;
    }

    /**
     * Create a new DirectoryWatcher which will watch for the provided file system events on all files and subdirectories in the watched directory.
     *
     * @param str      the path of the directory to watch
     * @param i        the file system events to watch for
     * @param listener this listener is called when an event occurs
     */
    public DirectoryWatcher(String str, int i, Listener listener) {
        super(str, i);
        this.observers = new HashMap();
        this.rootPath = str;
        // Forces the create bit: (i & 256) | (i ^ 256) equals i | 256. So a mask of 2 becomes 258,
        // and the next line adds 1024 to give 1282. A mask that already has a bit keeps it
        // unchanged.
        this.mask = (i & 256) | (i ^ 256);
        this.mask = (1024 & this.mask) | (this.mask ^ 1024);
        this.listener = listener;
    }

    /**
     * Stops and forgets the observer for this exact path string, and ignores an unknown path.
     * Observers for directories below it stay registered.
     */
    private void unwatch(String str) {
        synchronized (this.observers) {
            FileObserver remove = this.observers.remove(str);
            if (remove != null) {
                remove.stopWatching();
            }
        }
    }

    /**
     * Replaces any observer already registered for the path, stopping it first so the map never
     * holds two for one path. It then starts a fresh observer with the shared mask.
     */
    private void watch(String str) {
        synchronized (this.observers) {
            FileObserver remove = this.observers.remove(str);
            if (remove != null) {
                remove.stopWatching();
            }
            PathObserver observer = new PathObserver(str, this.mask);
            observer.startWatching();
            this.observers.put(str, observer);
        }
    }

    /**
     * Events the root observer itself reports are resolved against rootPath and sent through
     * handleEvent, the same way PathObserver events are.
     */
    @Override
    public void onEvent(int i, String str) {
        File file;
        sHashIndex = (((sHashSeed | 87) << 1) - (sHashSeed ^ 87)) % 128;
        if ((str != null) != true) {
            file = new File(this.rootPath);
        } else {
            file = new File(this.rootPath, str);
            sHashIndex = (((sHashSeed | 39) << 1) - (sHashSeed ^ 39)) % 128;
        }
        handleEvent(i, file);
        int i2 = sHashSeed + 15;
        sHashIndex = i2 % 128;
        if (i2 % 2 != 0) {
            int trap = 34 / 0;
        }
    }

    /**
     * Depth-first walk of the tree: each popped path is watched, then its subdirectories are
     * pushed. Only PathObservers are started here; this method never starts the superclass watch
     * on rootPath.
     */
    @Override
    public void startWatching() {
        Stack stack = new Stack();
        stack.push(this.rootPath);
        // '\r' is 13, so the loop runs until the stack is empty.
        while ((stack.empty() ? '\r' : 'L') != 13) {
            String path = (String) stack.pop();
            watch(path);
            // listFiles returns null for a path that is not a readable directory, such as one
            // deleted since it was pushed. Such paths are watched but not descended into.
            File[] listFiles = new File(path).listFiles();
            if ((listFiles != null ? 'Y' : 'N') == 'Y') {
                int length = listFiles.length;
                sHashSeed = (((sHashIndex | 73) << 1) - (sHashIndex ^ 73)) % 128;
                int index = 0;
                while (index < length) {
                    int i2 = (sHashSeed & 49) + (sHashSeed | 49);
                    sHashIndex = i2 % 128;
                    File file = listFiles[index];
                    boolean isSubdirectory = isSubdirectory(file);
                    if (i2 % 2 != 0) {
                        int trap = ((Object[]) null).length;
                    }
                    if (isSubdirectory) {
                        int i3 = (sHashIndex ^ 81) + ((sHashIndex & 81) << 1);
                        sHashSeed = i3 % 128;
                        stack.push(file.getAbsolutePath());
                        if (i3 % 2 == 0) {
                            ((DirectoryWatcher) null).superHashCode();
                        }
                    }
                    // Same as index + 1, since (index ^ 1) + ((index & 1) << 1) adds one. For
                    // index 1 that is 0 + 2 = 2.
                    index = ((index & 1) << 1) + (index ^ 1);
                    sHashIndex = ((sHashSeed ^ 35) + ((sHashSeed & 35) << 1)) % 128;
                }
            }
        }
        sHashSeed = ((sHashIndex ^ 51) + ((sHashIndex & 51) << 1)) % 128;
    }

    /**
     * Stops every registered observer and empties the map, so a later startWatching rebuilds it
     * from the root.
     */
    @Override
    public void stopWatching() {
        synchronized (this.observers) {
            for (FileObserver fileObserver : this.observers.values()) {
                fileObserver.stopWatching();
            }
            this.observers.clear();
        }
    }

    /**
     * Static bridges that let PathObserver reach the private handleEvent, unwatch, isSubdirectory
     * and watch of the watcher passed in.
     */
    static void callHandleEvent(DirectoryWatcher watcher, int i, File file) {
        int i1 = sHashSeed + 44 - 1;
        sHashIndex = i1 % 128;
        boolean odd = i1 % 2 != 0;
        watcher.handleEvent(i, file);
        if (odd) {
            ((DirectoryWatcher) null).superHashCode();
        }
        int i2 = (sHashIndex & 65) + (sHashIndex | 65);
        sHashSeed = i2 % 128;
    }

    static void callUnwatch(DirectoryWatcher watcher, String str) {
        int i1 = sHashSeed + 82 - 1;
        sHashIndex = i1 % 128;
        boolean odd = i1 % 2 != 0;
        watcher.unwatch(str);
        if (odd) {
            int length = ((Object[]) null).length;
        }
        int i2 = sHashIndex + 92 - 1;
        sHashSeed = i2 % 128;
    }

    static boolean callIsSubdirectory(DirectoryWatcher watcher, File file) {
        int i1 = (sHashSeed & 67) + (sHashSeed | 67);
        sHashIndex = i1 % 128;
        boolean result = watcher.isSubdirectory(file);
        int i2 = ((sHashSeed | 67) << 1) - (sHashSeed ^ 67);
        sHashIndex = i2 % 128;
        return result;
    }

    static void callWatch(DirectoryWatcher watcher, String str) {
        int i1 = sHashSeed + 114 - 1;
        sHashIndex = i1 % 128;
        boolean odd = i1 % 2 != 0;
        watcher.watch(str);
        if (odd) {
            int length = ((Object[]) null).length;
        }
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
