package com.prinevia.core.util;

import com.prinevia.zlog.ZLog;

/**
 * Logging onto {@link ZLog}.
 */
public class LogHelper {

    public static void info(String message) {
        ZLog.i(message);
    }

    public static void error(String message, Exception e) {
        ZLog.errorException(message, e);
    }
}
