/*
 * Keeps several in-memory, newest-first lists of ZLogEntry records: general debug, scan,
 * active-rule, rule-download, rule-result and phishing. Some lists are restored from
 * SharedPreferences when the object is built, and some are written back after each addition. Every
 * write path follows the same order under the shared lock: addEntry inserts at the front,
 * trimToLimit drops the oldest from the end and, for persisted lists, persistLogs serializes the
 * whole list to JSON. The general list is filtered by a log level and bounded by a configurable
 * limit, both stored alongside the logs, and getters hand out copies taken under the lock.
 */
package com.prinevia.zdetection.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.prinevia.config.Version;
import com.prinevia.zdd.Base64XorCodec;
import com.prinevia.zdetection.api.v1.ZLogEntry;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DebugLogger {
    private List<ZLogEntry> logs = new ArrayList<>();
    /**
     * Guards every list; Java monitors are reentrant, so the public log methods can hold it while
     * addEntry, trimToLimit and persistLogs take it again.
     */
    private final Object lock = new Object();
    private Context context;
    /**
     * Used as-is only when there is no context; with preferences, the constructor replaces it with
     * the stored level, or WARNING when none is stored.
     */
    private ZLogLevel logLevel = ZLogLevel.DEBUG;
    /**
     * Cap for every list except scanLogs, which trimToLimit holds to 1000.
     */
    private int logLimit = 100;
    private List<ZLogEntry> scanLogs = new ArrayList<>();
    private List<ZLogEntry> activeRuleLogs = new ArrayList<>();
    private List<ZLogEntry> ruleResultLogs = new ArrayList<>();
    private List<ZLogEntry> ruleDownloadLogs = new ArrayList<>();
    private List<ZLogEntry> phishingLogs = new ArrayList<>();


    public DebugLogger(Context context) {
        this.context = context;

        // With a null context there are no preferences, so all lists start empty and the defaults
        // stay.
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            // Each list is restored in its own try, so a stored value that fails to parse leaves
            // only that list empty; rule-result and phishing lists are not restored here.
            try {
                logInternal("Populating debug logs.");
                JSONArray logArray = new JSONArray(preferences.getString("STAT_DEBUG_LOG", ""));
                if (logArray.length() > 0) {
                    logs.addAll(parseLogs(logArray));
                }
            } catch (Exception e) {
                //Ignore.
            }
            // Read after the debug list is loaded, so a stored limit that differs from 100 trims
            // the restored entries; setLogLimit skips a stored limit equal to the current one.
            setLogLimit(preferences.getInt("STAT_DEBUG_LOG_LIMIT", logLimit));
            try {
                logInternal("Populating scan logs.");
                JSONArray logArray = new JSONArray(preferences.getString("STAT_SCAN_LOG", ""));
                if (logArray.length() > 0) {
                    scanLogs.addAll(parseLogs(logArray));
                }
            } catch (Exception e) {
                //Ignore.
            }
            try {
                logInternal("Populating active rule logs.");
                JSONArray logArray = new JSONArray(preferences.getString("STAT_ACTIVE_RULES_LOG", ""));
                if (logArray.length() > 0) {
                    activeRuleLogs.addAll(parseLogs(logArray));
                }
            } catch (Exception e) {
                //Ignore.
            }
            try {
                logInternal("Populating download rule logs.");
                JSONArray logArray = new JSONArray(preferences.getString("STAT_DOWNLOAD_RULE_LOG", ""));
                if (logArray.length() > 0) {
                    ruleDownloadLogs.addAll(parseLogs(logArray));
                }
            } catch (Exception e) {
                //Ignore.
            }

            try {
                // An unknown stored name makes valueOf throw, which keeps the field at DEBUG.
                logLevel = ZLogLevel.valueOf(preferences.getString("STAT_DEBUG_LOG_LEVEL", ZLogLevel.WARNING.name()));
            } catch (Exception e) {
                logInternal("\tException: " + e);
            }
        }
    }

    /**
     * Rebuilds entries from objects holding epoch, logLevel and logBody; an element that is not an
     * object or lacks epoch or body is skipped, while an unrecognized level falls back to DEBUG.
     */
    private List<ZLogEntry> parseLogs(JSONArray array) {
        List<ZLogEntry> entries = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject object = array.getJSONObject(i);
                if (object != null) {
                    Date epoch = new Date(object.getLong("epoch"));
                    ZLogLevel level;
                    try {
                        level = ZLogLevel.valueOf(object.getString("logLevel"));
                    }
                    catch (Exception e) {
                        level = ZLogLevel.DEBUG;
                    }
                    entries.add(ZLogEntry.create(context, level, epoch, object.getString("logBody")));
                }
            } catch (Exception e) {
                logInternal("\tException building logs: " + e);
            }
        }
        return entries;
    }

    private void persistLogLevel() {
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            preferences.edit().putString("STAT_DEBUG_LOG_LEVEL", logLevel.name()).apply();
        }
    }

    private static void logInternal(String message) {
    }



    /**
     * Serializes the whole list, not just new entries, and picks the preference key by reference
     * identity against the fields, so any list other than the four named ones is written under the
     * debug key; apply() queues the write asynchronously.
     */
    private void persistLogs(List<ZLogEntry> logs) {
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            synchronized (lock) {
                JSONArray logArray = new JSONArray();
                for (ZLogEntry entry : logs) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("epoch", entry.getRawDate().getTime());
                        obj.put("logLevel", entry.getLevel().name());
                        obj.put("logBody", entry.getBody());
                        logArray.put(obj);
                    } catch (Exception e) {
                        //Skip entries that cannot be serialized.
                    }
                }
                if (logs == this.scanLogs) {
                    preferences.edit().putString("STAT_SCAN_LOG", logArray.toString()).apply();
                } else if (logs == this.activeRuleLogs) {
                    preferences.edit().putString("STAT_ACTIVE_RULES_LOG", logArray.toString()).apply();
                } else if (logs == this.ruleResultLogs) {
                    preferences.edit().putString("STAT_RULE_RESULT_LOG", logArray.toString()).apply();
                } else if (logs == this.ruleDownloadLogs) {
                    preferences.edit().putString("STAT_DOWNLOAD_RULE_LOG", logArray.toString()).apply();
                } else {
                    preferences.edit().putString("STAT_DEBUG_LOG", logArray.toString()).apply();
                }
            }
        }
    }

    private void addEntry(List<ZLogEntry> logs, ZLogLevel level, String message) {
        synchronized (lock) {
            // Newest entries go to index 0, so getters return newest first and trimming from the
            // end drops the oldest.
            logs.add(0, ZLogEntry.create(context, level, new Date(System.currentTimeMillis()), message));
        }
    }

    private boolean isLoggable(ZLogLevel level) {
        logInternal("\tLogging Level: " + logLevel.ordinal());
        logInternal("\tEntry Level: " + level.ordinal());

        // Compares declaration positions: with the current level at ordinal 2, an entry at ordinal
        // 1 is dropped and ordinals 2 and up are kept.
        if (level.ordinal() < logLevel.ordinal()) {
            logInternal("\tThis message is not high enough priority to log: " + level);
            return false;
        }

        return true;
    }

    private SharedPreferences getPreferences() {
        return this.context == null ? null
                : context.getSharedPreferences("zdebug_log_2", Context.MODE_PRIVATE);
    }

    private void trimToLimit(List<ZLogEntry> logs) {
        synchronized (lock) {
            // Example: with logLimit 100 and 101 entries, one pass removes the last, oldest entry.
            int limit = logs == scanLogs ? 1000 : logLimit;
            while (logs.size() > limit) {
                logs.remove(logs.size() - 1);
            }
        }
    }

    private void persistLogLimit() {
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            preferences.edit().putInt("STAT_DEBUG_LOG_LIMIT", logLimit).apply();
        }
    }

    /**
     * Only the general debug list is cleared and rewritten; the other lists keep their entries.
     */
    public void clear() {
        synchronized (lock) {
            logs.clear();
        }
        persistLogs(logs);
    }

    /**
     * Getters copy under the lock so callers can iterate while other threads keep logging.
     */
    public List<ZLogEntry> getActiveRuleLogs() {
        synchronized (lock) {
            return new ArrayList<>(activeRuleLogs);
        }
    }

    public List<ZLogEntry> getLogs() {
        synchronized (lock) {
            return new ArrayList<>(logs);
        }
    }

    public List<ZLogEntry> getPhishingLogs() {

        synchronized (lock) {
            return new ArrayList<>(phishingLogs);
        }
    }

    public List<ZLogEntry> getRuleDownloadLogs() {
        synchronized (lock) {
            return new ArrayList<>(ruleDownloadLogs);
        }
    }

    public List<ZLogEntry> getRuleResultLogs() {
        synchronized (lock) {
            return new ArrayList<>(ruleResultLogs);
        }
    }

    public List<ZLogEntry> getScanLogs() {
        synchronized (lock) {
            return new ArrayList<>(scanLogs);
        }
    }

    public void logActiveRuleEvent(String message) {
        synchronized (lock) {
            addEntry(activeRuleLogs, ZLogLevel.DEBUG, message);
            trimToLimit(activeRuleLogs);
            persistLogs(activeRuleLogs);
        }
    }

    /**
     * Begin and complete events share one list and have identical bodies.
     */
    public void logDownloadBeginEvent(String message) {
        synchronized (lock) {
            addEntry(ruleDownloadLogs, ZLogLevel.DEBUG, message);
            trimToLimit(ruleDownloadLogs);
            persistLogs(ruleDownloadLogs);
        }
    }

    public void logDownloadCompleteEvent(String message) {
        synchronized (lock) {
            addEntry(ruleDownloadLogs, ZLogLevel.DEBUG, message);
            trimToLimit(ruleDownloadLogs);
            persistLogs(ruleDownloadLogs);
        }
    }

    /**
     * Only this path applies the level filter.
     */
    public void logEvent(ZLogLevel level, String message) {
        synchronized (lock) {
            if (isLoggable(level)) {
                addEntry(logs, level, message);
                trimToLimit(logs);
                persistLogs(logs);
            }
        }
    }

    /**
     * Records only while the extended-logging stat reads true, and keeps the entry in memory only,
     * since this path never calls persistLogs. Release builds pass the message through
     * Base64XorCodec before the step prefix is added, so step 3 gives "3 : " followed by the
     * encoded text.
     */
    public void logPhishingStep(String message, int step) {
        if (ZipsStatistics.getBooleanStat("STAT_EXTENDED_LOGGING", false)) {
            if (Version.IS_RELEASE_VER) {
                message = Base64XorCodec.encodeBase64Xor(message, "zKey");
            }

            synchronized (lock) {
                addEntry(phishingLogs, ZLogLevel.DEBUG, step + " : " + message);
                trimToLimit(phishingLogs);
            }

        }
    }

    /**
     * Like the rule result path, this is gated on the extended-logging stat and kept only in
     * memory.
     */
    public void logRuleBeginEvent(String message) {
        if (ZipsStatistics.getBooleanStat("STAT_EXTENDED_LOGGING", false)) {
            synchronized (lock) {
                addEntry(ruleResultLogs, ZLogLevel.DEBUG, message);
                trimToLimit(ruleResultLogs);
            }
        }
    }

    /**
     * When encodedData is present, it follows the message on a new line, encoded first in release
     * builds; when it is null, only the message is recorded.
     */
    public void logRuleResultEvent(String message, String encodedData) {
        if (ZipsStatistics.getBooleanStat("STAT_EXTENDED_LOGGING", false)) {
            if (Version.IS_RELEASE_VER) {
                if (encodedData != null) {
                    encodedData = Base64XorCodec.encodeBase64Xor(encodedData, "zKey");
                }
            }
            synchronized (lock) {
                if (encodedData == null) {
                    addEntry(ruleResultLogs, ZLogLevel.DEBUG, message);
                } else {
                    addEntry(ruleResultLogs, ZLogLevel.DEBUG, message + "\n" + encodedData);
                }
                trimToLimit(ruleResultLogs);
            }
        }
    }

    /**
     * Scan entries bypass the level filter and are capped at 1000 rather than logLimit.
     */
    public void logScanEvent(String message) {
        synchronized (lock) {
            addEntry(scanLogs, ZLogLevel.DEBUG, message);
            trimToLimit(scanLogs);
            persistLogs(scanLogs);
        }
    }

    /**
     * Not guarded by the lock; the new level applies to the next logEvent call and is persisted
     * for the next construction.
     */
    public void setLogLevel(ZLogLevel level) {
        this.logLevel = level;
        persistLogLevel();
    }

    public void setLogLimit(int limit) {
        if (this.logLimit != limit) {
            // Out-of-range values fall back to 100: 0 or 5000 become 100, while 250 stays 250. The
            // check above uses the raw argument, so passing 0 while the limit is 100 still
            // re-trims and re-persists 100.
            this.logLimit = (limit <= 0 || limit > 1000) ? 100 : limit;
            trimToLimit(logs);
            persistLogLimit();
        }
    }

}
