package com.prinevia.zdetection.threats;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.text.TextUtils;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ThreatCategory;
import com.prinevia.zdetection.database.ZDetectionDatabaseHelper;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ApkUtil;
import com.prinevia.zdetection.utils.ThreadingHelper;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zlog.ZLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.QueryResultIterable;

/**
 * Class to perform common threat related operations, such as deleting a
 * threat.
 */
public class ThreatUtil {

    private static final String TAG = "ThreatUtil";

    /**
     * Mitigates all active threats and then deletes every stored threat.
     */
    public static void deleteAllThreats(Context context) {
        // A null context does nothing. Active threats are mitigated first so each goes through
        // setMitigated before its row is removed.
        if (context != null) {
            mitigateAllThreats(context);
            context.getContentResolver().delete(ZDetectionProvider.getContentUriThreats(context), null, null);
        }
    }

    public static void deleteThreat(Context context, com.prinevia.zdetection.api.v1.Threat threat) {
        // Only the database model Threat can be deleted here. Other implementations of the API
        // Threat are ignored without notice.
        if (threat instanceof Threat) {
            String message = "deleteThreat: " + threat.getHumanThreatName();
            ZDetectionDatabaseHelper zDetectionDatabaseHelper = new ZDetectionDatabaseHelper(context);
            CupboardFactory.cupboard().withDatabase(zDetectionDatabaseHelper.getWritableDatabase()).delete(threat);
            // The delete goes straight to the database rather than through the content resolver,
            // so observers of the app threats URI are notified here.
            context.getContentResolver().notifyChange(ZDetectionProvider.getContentUriThreatsApps(context), null);
            // A failure to close is ignored because the delete has already been done.
            try {
                zDetectionDatabaseHelper.close();
            } catch (Exception e) {
                String closeMessage = "Exception closing DB: " + e;
            }
        }
    }

    /**
     * @return the first non-mitigated app threat of the given type for the package, or null
     */
    public static Threat getActiveAppThreat(String packageName, ThreatType threatType) {
        List<Threat> allAppThreats = getAllAppThreats();
        // Returns null both when the query returns null and when it returns no rows.
        if (allAppThreats == null || allAppThreats.size() <= 0) {
            return null;
        }
        for (Threat next : allAppThreats) {
            if (next.getThreatType() == threatType && !next.isMitigated()
                    && TextUtils.equals(next.getPackageName(), packageName)) {
                return next;
            }
        }
        return null;
    }

    /**
     * Get a list of current threats of the given type that are not mitigated.
     *
     * @return list of active threats
     */
    public static List<Threat> getActiveThreats(ThreatType type) {
        List<Threat> allThreats = getAllThreats(type);
        List<Threat> arrayList = new ArrayList<>();
        for (Threat next : allThreats) {
            if (!next.isMitigated()) {
                arrayList.add(next);
            }
        }
        return arrayList;
    }

    /**
     * @return active threats of all the given types
     */
    public static List<Threat> getActiveThreats(List<ThreatType> list) {
        List<Threat> arrayList = new ArrayList<>();
        // Results follow the order of the list. A type listed twice adds its threats twice.
        for (ThreatType threatType : list) {
            arrayList.addAll(getActiveThreats(threatType));
        }
        return arrayList;
    }

    /**
     * Get a list of previous threats that are not mitigated.  (This
     * does not include all past threats--just those that were never mitigated!)
     *
     * @return list of active threats
     */
    public static List<Threat> getAllActiveThreats() {
        List<Threat> arrayList = new ArrayList<>();
        for (Threat next : getAllThreats()) {
            if (!next.isMitigated()) {
                arrayList.add(next);
            }
        }
        return arrayList;
    }

    /**
     * @return a list of all previous threats that involve mobile apps
     */
    public static List<Threat> getAllAppThreats() {
        return CupboardFactory.cupboard().withContext(ZDetectionInternal.getAppContext())
                .query(ZDetectionProvider.getContentUriThreatsApps(ZDetectionInternal.getAppContext()), Threat.class)
                .list();
    }

    /**
     * Get a list of mitigated threats.
     *
     * @return List of mitigated threats
     */
    public static List<Threat> getAllMitigatedThreats() {
        List<Threat> arrayList = new ArrayList<>();
        for (Threat next : getAllThreats()) {
            if (next.isMitigated()) {
                arrayList.add(next);
            }
        }
        return arrayList;
    }

    /**
     * Get a list of mitigated threats filtered by {@code threatType}.
     *
     * @return List of mitigated threats
     */
    private static List<Threat> getAllMitigatedThreats(ThreatType threatType) {
        List<Threat> arrayList = new ArrayList<>();
        for (Threat next : getAllThreats(threatType)) {
            if (next.isMitigated()) {
                arrayList.add(next);
            }
        }
        return arrayList;
    }

    /**
     * @return a list of all network threats
     */
    public static List<Threat> getAllNetworkThreats() {
        return CupboardFactory.cupboard().withContext(ZDetectionInternal.getAppContext())
                .query(ZDetectionProvider.getContentUriThreatsNetwork(ZDetectionInternal.getAppContext()), Threat.class)
                .list();
    }

    /**
     * Get a list of all threats.
     *
     * @return List of all threats
     */
    public static List<Threat> getAllThreats() {
        return CupboardFactory.cupboard().withContext(ZDetectionInternal.getAppContext())
                .query(ZDetectionProvider.getContentUriThreats(ZDetectionInternal.getAppContext()), Threat.class)
                .list();
    }

    /**
     * Get a list of all threats from a query cursor
     *
     * @return List of threats
     */
    public static List<Threat> getAllThreats(Cursor cursor) {
        return CupboardFactory.cupboard().withCursor(cursor).list(Threat.class);
    }

    /**
     * Get list of threats matching specified {@code threatType}
     *
     * @return List of threats, empty if the query fails
     */
    public static List<Threat> getAllThreats(ThreatType threatType) {
        // Any failure, including a null threatType, gives an empty list, so callers such as
        // getActiveThreats never receive null.
        try {
            return CupboardFactory.cupboard().withContext(ZDetectionInternal.getAppContext())
                    .query(ZDetectionProvider.getContentUriThreatsByType(ZDetectionInternal.getAppContext())
                            .buildUpon().appendPath(Integer.toString(threatType.getValue())).build(), Threat.class)
                    .list();
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    /**
     * @return threat object at the cursor's current position
     */
    public static Threat getCurrentThreat(Cursor cursor) {
        return CupboardFactory.cupboard().withCursor(cursor).get(Threat.class);
    }

    /**
     * Returns the first threat of the given type from the threats query, or the
     * first threat at all if the type is null.
     */
    public static Threat getLastThreat(Context context, ThreatType threatType) {
        QueryResultIterable<Threat> query = CupboardFactory.cupboard().withContext(context)
                .query(ZDetectionProvider.getContentUriThreats(context), Threat.class).query();
        // A null type returns the first row the query yields, whatever its type.
        if (threatType == null) {
            Threat first = query.get();
            query.close();
            return first;
        }
        // Returns the first match in the provider's row order. The query is closed on every exit
        // path.
        for (Threat threat : query) {
            if (threat.getThreatType() == threatType) {
                query.close();
                return threat;
            }
        }
        query.close();
        return null;
    }

    /**
     * Get the latest non-mitigated threat that is attributed to the package and
     * whose app is installed or downloaded.
     *
     * @param packageName package the threat is attributed to
     * @param malwarePath if not empty, only threats with this malware path are considered
     * @param threatType  type of threat to look for
     */
    public static Threat getLatestAppThreat(String packageName, String malwarePath, ThreatType threatType) {
        String str = "getLatestAppThreat(" + packageName + "," + malwarePath + "," + threatType + ")";
        Map<String, Threat> hashMap = new HashMap<>();
        // Only APK_SUSPECTED and SIDELOADED_APP threats are fetched, so any other threatType
        // always yields null.
        List<Threat> activeThreats = getActiveThreats(Arrays.asList(ThreatType.APK_SUSPECTED, ThreatType.SIDELOADED_APP));
        for (Threat next : activeThreats) {
            String str2 = "\tThreat: " + next.getThreatType() + " package=" + next.getPackageName() + " path="
                    + next.getMalwarePath();
            if (next.getThreatType() != threatType) {
                continue;
            }
            // A null or empty malwarePath turns the path filter off.
            if (!TextUtils.isEmpty(malwarePath) && !TextUtils.equals(malwarePath, next.getMalwarePath())) {
                continue;
            }
            if (next.isMitigated()) {
                continue;
            }
            boolean isInstalledMalware = isInstalledMalware(next);
            boolean isDownloadedMalware = isDownloadedMalware(next);
            String str3 = "\tInstalled: " + isInstalledMalware;
            String str4 = "\tDownloaded: " + isDownloadedMalware;
            if (isInstalledMalware || isDownloadedMalware) {
                // Keeps one threat per package, the one with the greatest attack time. On equal
                // attack times the threat seen first stays, because the comparison is strict.
                Threat existing = hashMap.get(next.getPackageName());
                if (existing != null) {
                    if (next.getAttackTime() > existing.getAttackTime()) {
                        hashMap.put(next.getPackageName(), next);
                    }
                } else {
                    hashMap.put(next.getPackageName(), next);
                }
            }
        }
        // The map holds entries for every matching package, but only the one for packageName is
        // returned. Null means no installed or downloaded match was found.
        return hashMap.get(packageName);
    }

    /**
     * @param uuid The UUID of the threat
     * @return threat object
     */
    public static Threat getThreat(Context context, String uuid) {
        return CupboardFactory.cupboard().withContext(context)
                .get(ZDetectionProvider.getContentUriThreats(context).buildUpon().appendPath("uuid").appendPath(uuid)
                        .build(), Threat.class);
    }

    private static void info(String str, Object... objArr) {
        ZLog.i("ThreatUtil: " + str, objArr);
    }

    /**
     * Check if a threat for a downloaded app is present on device
     *
     * @param threatModel the threat to check
     */
    public static boolean isDownloadedMalware(Threat threatModel) {
        // The null check comes first, and the download-directory check runs before the file system
        // is touched.
        return threatModel != null
                && ApkUtil.isInDownloadDirectory(threatModel.getMalwarePath())
                && new File(threatModel.getMalwarePath()).exists();
    }

    /**
     * Check if a threat model's malware is an installed application
     */
    public static boolean isInstalledMalware(Threat threatModel) {
        if (threatModel == null) {
            return false;
        }
        // Only these two app types are looked up in the package manager. Every other type counts
        // as not installed.
        if (threatModel.getThreatType() != ThreatType.APK_SUSPECTED
                && threatModel.getThreatType() != ThreatType.SIDELOADED_APP) {
            return false;
        }
        try {
            return ZDetectionInternal.getAppContext().getPackageManager()
                    .getApplicationInfo(threatModel.getPackageName(), 0) != null;
        } catch (PackageManager.NameNotFoundException unused) {
            return false;
        }
    }

    private static void mitigateAllThreats(Context context) {
        for (Threat threat : getAllActiveThreats()) {
            threat.setMitigated(context);
        }
    }

    private static void printThreat(Threat threat) {
        if (threat != null) {
            String str = "  * Name:\t\t" + threat.getMalwareName();
            String str2 = "  * ThreatType:\t\t" + threat.getThreatType();
            String str3 = "  * isMitigated:\t" + threat.isMitigated();
            if (threat.getThreatCategory() == ThreatCategory.APPLICATION) {
                String str4 = "  * Package:\t\t" + threat.getPackageName();
                String str5 = "  * Malware Path:\t" + threat.getMalwarePath();
                String str6 = "  * Source:\t\t" + threat.getMalwareSource();
                String str7 = "  * Locally Detected:\t" + threat.getDetectedLocally();
            }
            String str8 = "  * Attack Time:\t"
                    + ZipsStatistics.formatDate(ZDetectionInternal.getAppContext(), threat.getAttackTime());
        }
    }

    public static void printThreatsInstalled() {
        printThreatsInstalled(getAllAppThreats());
    }

    private static void printThreatsInstalled(List<Threat> list) {
        // Counts only the non-null entries that were printed.
        int i = 0;
        for (Threat next : list) {
            if (next != null) {
                printThreat(next);
                i++;
            }
        }
        String str = "  * Threats in log:\t" + i;
    }

    /**
     * Orders threats by attack time, oldest first.
     */
    static int compareThreatTime(Threat first, Threat second) {
        return Long.compare(first.threatTime, second.threatTime);
    }

    /**
     * Same as {@link #trimMitigatedThreats(Context, ThreatType, int)}.
     */
    static void runTrimMitigatedThreats(ThreatType threatType, int i, Context context) {
        trimMitigatedThreats(context, threatType, i);
    }

    /**
     * Asynchronously deletes the oldest mitigated threats of the given type so
     * that at most {@code i} of them remain.
     */
    public static void trimMitigatedThreats(Context context, ThreatType threatType, int i) {
        // Scheduled with a 0 ms delay, so this method returns before any deletion happens. The
        // mitigated list is read when the task runs, not when it is scheduled.
        ThreadingHelper.getInstance().submit(() -> {
            List<Threat> allMitigatedThreats = getAllMitigatedThreats(threatType);
            // When there are i or fewer mitigated threats of this type, nothing is deleted. An i
            // of 0 deletes all of them.
            if (allMitigatedThreats.size() > i) {
                // Sorts ascending by threatTime so the oldest mitigated threats come first, and
                // the head of the list is what gets deleted.
                Collections.sort(allMitigatedThreats, (first, second) -> Long.compare(first.threatTime, second.threatTime));
                // Keeps the newest i entries. For example, 7 mitigated threats with i = 5 gives
                // subList(0, 2), so the 2 oldest are deleted.
                List<Threat> subList = allMitigatedThreats.subList(0, allMitigatedThreats.size() - i);
                String str = "Trimming: " + subList.size() + " threats...";
                for (Threat threat : subList) {
                    printThreat(threat);
                    deleteThreat(context, threat);
                }
            }
        }, 0L);
    }
}
