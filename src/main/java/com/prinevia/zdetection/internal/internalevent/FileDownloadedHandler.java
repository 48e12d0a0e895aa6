/*
 * Handles the file-downloaded event by walking every file in it and logging its path and type. For
 * a BIN file whose path ends in either whitelist name, it records the download time and clears the
 * "last_mal_scan" preferences. It then submits device events and schedules an InitRunnable. Every
 * file, whatever its type, then goes through logDownloadedFile, which writes a debug event with a
 * readable size from describeFileSize. onWhitelistChange lets code in the same package ask the app
 * risk manager to reprocess the whitelist.
 */
package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.handlers.EventHandler;
import com.prinevia.zdetection.utils.ThreadingHelper;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zdeviceevents.ZDeviceEvents;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

import java.io.File;
import java.text.DecimalFormat;

/**
 * Event with info about downloaded files.
 */
public class FileDownloadedHandler implements EventHandler {
    // Counters updated on each call; they only steer the branches that deliberately throw.
    private static int opCounter;
    private static int opState = 1;

    /**
     * Formats the size with two decimals using 1024-based kB, MB or GB. For a null or missing file
     * it returns the path, or " null", followed by "...".
     */
    private String describeFileSize(File file) {
        int i = opState + 53;
        opCounter = i % 128;
        if (i % 2 != 0) {
            ((FileDownloadedHandler) null).superHashCode();
        }
        if (file != null) {
            int i2 = opState + 37;
            opCounter = i2 % 128;
            boolean exists = file.exists();
            if (i2 % 2 != 0) {
                ((FileDownloadedHandler) null).superHashCode();
            }
            if (exists) {
                logFileDownloaded("getFileSize(" + file.getPath() + " length: " + file.length());
                DecimalFormat decimalFormat = new DecimalFormat("0.00");
                // For example, 524288 bytes is below 1048576, giving 524288/1024 = "512.00kB". A
                // file of 3145728 bytes fails this test and becomes "3.00MB" below.
                if (file.length() < 1048576.0f) {
                    String size = decimalFormat.format(((float) file.length()) / 1024.0f) + "kB";
                    int i3 = opState + 71;
                    opCounter = i3 % 128;
                    return size;
                }
                // 1.07374182E9f is 1024^3 as a float. For example, 2147483648 bytes fails this
                // test and is returned as "2.00GB".
                if (file.length() < 1.07374182E9f) {
                    String size = decimalFormat.format(((float) file.length()) / 1048576.0f) + "MB";
                    int i3 = opCounter + 7;
                    opState = i3 % 128;
                    if (i3 % 2 == 0) {
                        Object[] objArr = null;
                        int length = objArr.length;
                    }
                    return size;
                }
                return decimalFormat.format(((float) file.length()) / 1.07374182E9f) + "GB";
            }
        }
        // Reached only when the file is null or does not exist on disk.
        String path;
        if (file == null) {
            int i2 = opState + 49;
            opCounter = i2 % 128;
            // The leading space carries into both the log line and the returned " null...".
            path = " null";
        } else {
            path = file.getPath();
        }
        logFileDownloaded("getFileSize( " + path + " does not exist");
        if (file == null) {
            int i2 = opState + 83;
            opCounter = i2 % 128;
            int i3 = opState + 47;
            opCounter = i3 % 128;
        }
        return path + "...";
    }

    private static void notifyWhitelistChange(Context context) {
        int i = opCounter + 35;
        opState = i % 128;
        // The risk manager is looked up per call through the given context.
        ZDetectionInternal.getAppRiskManager(context).processWhitelistChange();
        if (i % 2 == 0) {
            ((FileDownloadedHandler) null).superHashCode();
        }
    }

    /**
     * Package-private entry point that just forwards to notifyWhitelistChange.
     */
    static void onWhitelistChange(Context context) {
        notifyWhitelistChange(context);
    }

    private static void logFileDownloaded(String message) {
        ZLog.i("FileDownloaded: " + message);
        int i = opState + 103;
        opCounter = i % 128;
        if (i % 2 != 0) {
            Object[] objArr = null;
            int length = objArr.length;
        }
    }

    @Override // com.prinevia.zdetection.internal.handlers.EventHandler
    public ZipsInternal.zips_event_names forEvent() {
        int i = opCounter + 107;
        opState = i % 128;
        ZipsInternal.zips_event_names eventName = ZipsInternal.zips_event_names.EVENT_FILE_DOWNLOADED;
        if (i % 2 == 0) {
            int quotient = 54 / 0;
        }
        int i2 = opState + 33;
        opCounter = i2 % 128;
        return eventName;
    }

    @Override // com.prinevia.zdetection.internal.handlers.EventHandler
    public void handle(Context context, ZipsInternal.zIPSEvent event, String extra) {
        ZipsInternal.zEventFileDownloaded actionFileDownloaded = event.getActionFileDownloaded();
        logFileDownloaded("handle():");
        logFileDownloaded("\tcount: " + actionFileDownloaded.getFilesCount());
        for (ZipsInternal.file_downloaded file_downloaded : actionFileDownloaded.getFilesList()) {
            logFileDownloaded("\tFile: path=" + file_downloaded.getFullPath());
            logFileDownloaded("\t\ttype=" + file_downloaded.getType());
            String fullPath = file_downloaded.getFullPath();
            // Only BIN files are checked for the whitelist refresh. Files of other types are only
            // logged.
            if (file_downloaded.getType() == ZipsInternal.file_type.BIN) {
                int i = opState + 9;
                opCounter = i % 128;
                // TextUtils.isEmpty is true for null as well as for "". This keeps endsWith from
                // being called on a missing path.
                boolean empty = TextUtils.isEmpty(fullPath);
                if (i % 2 != 0) {
                    int quotient = 47 / 0;
                }
                if (!empty) {
                    int i2 = opCounter + 123;
                    opState = i2 % 128;
                    // The plain whitelist and the black/white list trigger the same refresh steps.
                    if (fullPath.endsWith("zdb-whitelist.bin") || fullPath.endsWith("zdb-blackwhitelist.bin")) {
                        ZipsStatistics.setStat("STAT_WHITELIST_DOWNLOAD_DATE", System.currentTimeMillis());
                        // clear() followed by apply() drops every entry in the "last_mal_scan"
                        // preference file. The write is done asynchronously.
                        context.getSharedPreferences("last_mal_scan", Context.MODE_PRIVATE).edit().clear().apply();
                        // "blackwhite_available" is submitted only while STAT_MALWARE_DATE is
                        // still 0. It always precedes "blackwhite_updated", which is sent on every
                        // matching download.
                        if (ZipsStatistics.getLStat("STAT_MALWARE_DATE") == 0L) {
                            int i3 = opState + 81;
                            opCounter = i3 % 128;
                            ZDeviceEvents.getInstance().submit("com.prinevia.zdetection.blackwhite_available");
                        }
                        ZDeviceEvents.getInstance().submit("com.prinevia.zdetection.blackwhite_updated");
                        // InitRunnable is handed to ThreadingHelper with a delay argument of 10
                        // rather than run inline.
                        ThreadingHelper.getInstance().submit(new InitRunnable(context), 10L);
                        int i4 = opState + 5;
                        opCounter = i4 % 128;
                    }
                } else {
                    logFileDownloaded("\tThe Path is NULL for this file. Can't determine how to handle it.");
                    int i2 = opState + 105;
                    opCounter = i2 % 128;
                }
            }
            // Runs for every file in the event, including those skipped by the BIN branch.
            logDownloadedFile(file_downloaded);
        }
        int i = opCounter + 73;
        opState = i % 128;
        if (i % 2 == 0) {
            ((FileDownloadedHandler) null).superHashCode();
        }
    }

    /**
     * Checks the whitelist name first, then the black/white name, then the ZEE type. Any other
     * file produces no debug event. The name checks do not look at the file type.
     */
    private void logDownloadedFile(ZipsInternal.file_downloaded file_downloaded) {
        int i = opState + 115;
        opCounter = i % 128;
        boolean isWhitelist = file_downloaded.getFullPath().endsWith("zdb-whitelist.bin");
        if (i % 2 != 0) {
            int quotient = 10 / 0;
        }
        if (isWhitelist) {
            // A new File is built from the path, so the size is read from disk at logging time.
            ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Downloaded WHITELIST: " + describeFileSize(new File(file_downloaded.getFullPath())));
            int i2 = opCounter + 5;
            opState = i2 % 128;
        } else if (file_downloaded.getFullPath().endsWith("zdb-blackwhitelist.bin")) {
            ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Downloaded WHITELIST|BLACKLIST: " + describeFileSize(new File(file_downloaded.getFullPath())));
        } else if (file_downloaded.getType() == ZipsInternal.file_type.ZEE) {
            ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Downloaded LOCAL: " + describeFileSize(new File(file_downloaded.getFullPath())));
            int i2 = opCounter + 39;
            opState = i2 % 128;
        }
        int i3 = opCounter + 99;
        opState = i3 % 128;
        if (i3 % 2 == 0) {
            ((FileDownloadedHandler) null).superHashCode();
        }
    }

    // Called on a null receiver to force a NullPointerException.
    private int superHashCode() {
        return super.hashCode();
    }
}
