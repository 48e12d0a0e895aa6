package com.prinevia.util.logging;

import com.prinevia.zlog.ZLog;

/**
 * Plain logging onto ZLog.
 */
public class LogHelper {

    public static void log(String message) {
        ZLog.d(message);
    }
}
