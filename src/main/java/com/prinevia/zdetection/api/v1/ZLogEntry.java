/*
 * Holds one log record (an Android Context, a ZLogLevel, a Date and a text body), which can only
 * be built through create() because the constructor is private. getDate and getTime render the
 * stored Date with the context's locale date and time formats. toString joins those with the
 * level's initial and the body. Every accessor also steps the static phase and stateCounter
 * fields, which all instances share, and the parity of stateCounter picks whether the direct
 * return is taken.
 */
package com.prinevia.zdetection.api.v1;

import android.content.Context;
import android.text.format.DateFormat;

import com.prinevia.zdetection.api.v1.enums.ZLogLevel;

import java.util.Date;

public class ZLogEntry {
    // Counters driving the parity checks that guard deliberately faulting branches.
    private static int phase = 1;
    /**
     * Written by every method; (a ^ b) + ((a & b) << 1) equals a + b, so with phase 1 the step in
     * create gives (1 + 0x39) % 128 = 58.
     */
    private static int stateCounter;
    private Context context;
    private Date date;
    private ZLogLevel logLevel;
    private String body;

    private ZLogEntry(Context context, ZLogLevel zLogLevel, Date date, String content) {
        this.context = context;
        this.logLevel = zLogLevel;
        this.date = date;
        this.body = content;
    }

    public static ZLogEntry create(Context context, ZLogLevel zLogLevel, Date date, String content) {
        ZLogEntry zlogEntry = new ZLogEntry(context, zLogLevel, date, content);
        stateCounter = ((phase ^ 0x39) + ((phase & 0x39) << 1)) % 128;
        return zlogEntry;
    }

    public String getBody() {
        stateCounter = (phase + 66 - 0x1) % 128;
        String str = this.body;
        // The direct return is taken when the counter is even; with phase 1 it is (1 + 0x50 - 1) %
        // 128 = 80.
        if (((stateCounter = (phase + 0x50 - 0x1) % 128) % 2 == 0 ? 0 : 1) != 1) {
            return str;
        }
        try {
            Object absent = null;
            absent.hashCode();
            return str;
        } catch (Throwable e) {
            throw e;
        }
    }

    public String getDate() {
        stateCounter = ((phase ^ 0xb) + ((phase & 0xb) << 1)) % 128;
        // Uses the long date format of the context's locale, so the text depends on the device's
        // language settings.
        String format = DateFormat.getLongDateFormat(this.context).format(this.date);
        // getDate and getTime also write phase, so they change which parity later calls on any
        // entry see.
        if (((phase = ((stateCounter ^ 0x4d) + ((stateCounter & 0x4d) << 1)) % 128) % 2 == 0 ? 0 : 0x63) != 0) {
            return format;
        }
        try {
            Object[] absent = null;
            int length = absent.length;
            return format;
        } catch (Throwable e) {
            throw e;
        }
    }

    public ZLogLevel getLevel() {
        stateCounter = ((phase ^ 0x4b) + ((phase & 0x4b) << 1)) % 128;
        ZLogLevel zLogLevel = this.logLevel;
        if (((stateCounter = (phase + 0x13) % 128) % 2 != 0 ? 0 : 0x1) != 0) {
            return zLogLevel;
        }
        try {
            int trap = 0x45 / 0;
            return zLogLevel;
        } catch (Throwable e) {
            throw e;
        }
    }

    public Date getRawDate() {
        stateCounter = (phase + 0x28 - 0x1) % 128;
        if ((stateCounter % 2 != 0 ? 0xad : 0x5b) != 0xad) {
            return this.date;
        }
        // Hands back the stored Date object itself, so a caller who changes it also changes what
        // getDate, getTime and toString print.
        Date date = this.date;
        try {
            Object[] absent = null;
            int length = absent.length;
            return date;
        } catch (Throwable e) {
            throw e;
        }
    }

    public String getTime() {
        stateCounter = (phase + 0x6d) % 128;
        String format = DateFormat.getTimeFormat(this.context).format(this.date);
        if (((phase = (stateCounter + 0x2d) % 128) % 2 == 0 ? 0 : 0x1) == 0x1) {
            return format;
        }
        try {
            int trap = 0x35 / 0;
            return format;
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    public String toString() {
        // Calls the four getters in order, so their counter updates run too; only the first
        // character of the level's enum name is kept, and a null level makes name() throw
        // NullPointerException.
        String str = getDate() + " - " + getTime() + " - " + getLevel().name().substring(0, 0x1) + ": " + getBody();
        if (((stateCounter = ((phase ^ 0x55) + ((phase & 0x55) << 0x1)) % 128) % 2 == 0 ? 0x1 : 0) == 0x1) {
            return str;
        }
        try {
            Object absent = null;
            absent.hashCode();
            return str;
        } catch (Throwable e) {
            throw e;
        }
    }
}
