/*
 * Static logger that formats a message with optional key/value parameters and passes it to a
 * native routine under the tag "ZJava", using a level read once from native code where 0 turns
 * logging off.
 */
package com.prinevia.zlog;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 *  Defines the Java functions to log the information.
 */
public class ZLog
{
    /**
     * -1 means not yet read; if the native call fails it stays -1, so each call retries and
     * logging is still attempted because -1 is not 0.
     */
    private static int cachedLevel = -1;

    public static void d(String msg, Object ... extraParams) {
        ZLog.log(5, msg, extraParams);
    }

    public static void e(String msg, Object ... extraParams) {
        ZLog.log(2, msg, extraParams);
    }

    /**
     * The stack trace is captured as text under the "exception" key and is also printed to
     * standard error unless the level is 0.
     */
    public static void errorException(String msg, Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        ZLog.log(2, msg, "exception", sw.toString());
        if(ZLog.getLevel() != 0) {
            throwable.printStackTrace();
        }
    }

    public static void i(String msg, Object ... extraParams) {
        ZLog.log(4, msg, extraParams);
    }

    public static void infoException(String msg, Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        ZLog.log(4, msg, "exception", sw.toString());
    }

    public static void w(String msg, Object ... extraParams) {
        ZLog.log(3, msg, extraParams);
    }

    private static void log(int level, String msg, Object ... extraParams) {
        // level 0 means logging is off
        if(ZLog.getLevel() == 0) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(msg);

        if(extraParams.length > 0) {
            builder.append(" - ");
            builder.append("(");
            // extra params are written as key=value pairs separated by commas
            int count = 0;
            // Parameters alternate key and value: ("a", 1, "b", 2) gives "msg - (a=1,b=2)", and an
            // odd count such as ("a") gives "msg - (a)".
            for (Object param : extraParams) {
                String value;
                if(count == 1) {
                    builder.append("=");
                }
                if(count == 2) {
                    builder.append(",");
                }
                count++;
                if(count > 2) {
                    count = 1;
                }

                if (param != null) {
                    value = param.toString();
                    // Newlines become backslashes so each entry, including captured stack traces,
                    // stays on one line; a null parameter is appended as "null".
                    value = value.replace("\n", "\\");
                } else {
                    value = null;
                }
                builder.append(value);
            }
            builder.append(")");
        }
        try {
            logFromJava(level, "ZJava", builder.toString());
        } catch (Error e) {
            // native library not available
        }
    }

    private static int getLevel()
    {
        // the level is read once from the native library and cached
        if(ZLog.cachedLevel < 0) {
            try {
                ZLog.cachedLevel = ZLog.getZLogLevel();
            }catch (Error e) {
                // native library not available; keep the cached level
            }
        }
        return ZLog.cachedLevel;

    }

    static native int getZLogLevel();

    static native void logFromJava(int level, String tag, String message);
}
