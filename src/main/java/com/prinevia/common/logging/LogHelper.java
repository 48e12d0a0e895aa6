package com.prinevia.common.logging;

import com.prinevia.zlog.ZLog;

/**
 * Tagged logging onto ZLog for the ZIAP interface.
 */
public class LogHelper {

    public static void log(String tag, String message) {
        ZLog.i(tag + ": " + message);
    }

    public static void warn(String tag, String message) {
        ZLog.w(tag + ": " + message);
    }

    public static void logException(String tag, Exception e) {
        ZLog.errorException(tag, e);
    }
}
