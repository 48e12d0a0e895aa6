/*
 * Exposes settings, Wi‑Fi whitelist entries, Wi‑Fi connection records and detected threats as a
 * ContentProvider over a SQLite database, which it reaches through the Cupboard library. Each
 * public entry point matches the Uri against the codes registered in onCreate and hands the actual
 * read or write to an internal method. It then maps the Uri to its family Uri for change
 * notification. Writes that land on the settings or whitelist families also rebuild a settings
 * payload from the database and send it to the native side, reseeding default settings if that
 * fails. Threat reads are filtered by the excluded threat types from the threat response manager
 * and wrapped in a DecryptingThreatCursor.
 */
package com.prinevia.zdetection.db.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.text.TextUtils;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ThreatCategory;
import com.prinevia.zdetection.api.v1.enums.ZConfigs;
import com.prinevia.zdetection.apisecurity.DecryptingThreatCursor;
import com.prinevia.zdetection.database.ZDetectionDatabaseHelper;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.db.model.WifiConnection;
import com.prinevia.zdetection.db.model.WifiWhitelist;
import com.prinevia.zdetection.db.model.ZConfig;
import com.prinevia.zdetection.events.ConfigSettingsApplier;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import nl.qbusict.cupboard.DatabaseCompartment;
import nl.qbusict.cupboard.QueryResultIterable;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

@SuppressWarnings("DefaultFileTemplate")
public class ZDetectionProvider extends ContentProvider {

    /**
     * Match codes returned by uriMatcher. onCreate binds each code to a path pattern, and every
     * switch in this class branches on them, so the values must stay distinct. A code that
     * onCreate never registers can never be returned by match.
     */
    private static final int SETTINGS_TABLE = 1;
    private static final int SETTINGS_TABLE_ENTRY = 2;
    private static final int WHITELIST_AP_TABLE = 5;
    private static final int WHITELIST_AP_TABLE_ENTRY = 6;
    private static final int THREATS_TABLE = 7;
    private static final int THREAT_ENTRY = 8;
    private static final int THREAT_UUID_ENTRY = 9;
    private static final int SETTINGS_UPDATE_INTERNAL = 10;
    private static final int THREATS_TABLE_NETWORK = 11;
    private static final int THREATS_TABLE_DEVICE = 12;
    private static final int THREATS_TABLE_APPS = 13;
    private static final int WIFI_TABLE = 14;
    private static final int WIFI_TABLE_ENTRY = 15;
    private static final int THREAT_TYPE_TABLE_ENTRY = 16;

    /**
     * Created in onCreate and used by every read and write. Each operation asks it again for a
     * readable or writable database instead of holding one.
     */
    private ZDetectionDatabaseHelper databaseHelper;
    /**
     * Built in onCreate, which the platform calls before any query, insert, update or delete, so
     * those methods assume it is set. Unregistered paths match as UriMatcher.NO_MATCH and fall
     * into each switch's default branch.
     */
    private UriMatcher uriMatcher;


    /**
     * Performs the write for update() and returns the affected row count, leaving notification to
     * the caller. Settings and whitelist entries are addressed by the last path segment
     * (settings/<key>, wifiwhitelist/<bssid>), and a threat by the third segment of
     * threats/uuid/<uuid>. Only the plain wifi path uses the caller's selection. Any other Uri
     * throws.
     */
    private long updateInternal(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        logMessage("start: updateInternal: " + uri);


        long result = 0;
        switch (uriMatcher.match(uri)) {
            case SETTINGS_TABLE_ENTRY:
                logMessage("updateInternal: pathsegment" + uri.getPathSegments().get(1));
                // Validates the key and the integer in values before anything is written: an
                // unknown key or a value outside the enum tied to that key throws, leaving the row
                // unchanged. values must carry an integer under "value"; without one, unboxing it
                // into the int parameter fails here.
                applySetting(uri.getPathSegments().get(1), values.getAsInteger("value"));
                // Manually trigger detection modified from source
                if (uri.getPathSegments().get(1).equals(ZConfigs.DETECTION_ENGINE_STATE.getTextKey())) {
                    // Changing the engine state also sets the DETECTION_MODIFIED_FROM row's value
                    // to 1 in the same settings table. This write happens before the state row
                    // itself is written, and both are stored before update() pushes settings to
                    // native.
                    ContentValues detectModifiedValues = new ContentValues();
                    detectModifiedValues.put("value", 1);
                    int affectedRows = cupboard().withDatabase(databaseHelper.getWritableDatabase()).update(ZConfig.class, detectModifiedValues, "key = ?", ZConfigs.DETECTION_MODIFIED_FROM.getTextKey());
                    logMessage("Update detection modified from rows" + affectedRows);
                }
                logMessage("end: updateInternal: " + uri);
                // Writes the caller's values to the row whose key equals the path key. update()
                // reports this count, not the one from the extra DETECTION_MODIFIED_FROM write.
                result = cupboard().
                        withDatabase(databaseHelper.getWritableDatabase()).
                        update(ZConfig.class, values, "key = ?", uri.getPathSegments().get(1));
                break;
            case WHITELIST_AP_TABLE_ENTRY:
                logMessage("end: updateInternal: " + uri);
                result = cupboard().
                        withDatabase(databaseHelper.getWritableDatabase()).
                        update(WifiWhitelist.class, values, "bssid = ?", uri.getPathSegments().get(1));
                break;
            case WIFI_TABLE:
                logMessage("end: updateInternal: " + uri);
                result = cupboard().
                        withDatabase(databaseHelper.getWritableDatabase()).
                        update(WifiConnection.class, values, selection, selectionArgs);
                break;
            case THREAT_UUID_ENTRY:
                logMessage("end: updateInternal: " + uri);
                result = databaseHelper.
                        getWritableDatabase().
                        update("Threat", values, "threatUUID = ?", new String[]{uri.getPathSegments().get(2)});
                break;
            default:
                throw new RuntimeException("Uri " + uri + " does not allow updates");
        }
        return result;
    }

    /**
     * Performs the delete for delete() and returns how many threats or rows were removed. A
     * whitelist entry is removed by the bssid in its path, and the whole-whitelist path uses the
     * caller's selection. The threats path removes every threat. Settings, wifi and single-threat
     * paths throw.
     */
    private long deleteInternal(Uri uri, String selection, String[] selectionArgs) {
        logMessage("start: deleteInternal: " + uri);
        long result;
        switch (uriMatcher.match(uri)) {
            case WHITELIST_AP_TABLE_ENTRY:
                logMessage("end: deleteInternal: " + uri);
                result = cupboard().
                        withDatabase(databaseHelper.getWritableDatabase()).
                        delete(WifiWhitelist.class, "bssid = ?", uri.getPathSegments().get(1));
                break;
            case WHITELIST_AP_TABLE:
                logMessage("end: deleteInternal: " + uri);
                result = cupboard().
                        withDatabase(databaseHelper.getWritableDatabase()).
                        delete(WifiWhitelist.class, selection, selectionArgs);
                break;
            case THREATS_TABLE:
                if (uri.getPathSegments().size() == 1) {
                    logMessage("Deleting all threats...");
                    result = 0;
                    QueryResultIterable<Threat> threats = null;
                    try {
                        // Loads every Threat and deletes each entity in turn, so result counts the
                        // entities handed to delete one by one rather than a bulk statement's row
                        // count. With no stored threats it stays 0.
                        threats = cupboard()
                                .withDatabase(databaseHelper.getWritableDatabase())
                                .query(Threat.class)
                                .query();

                        for (Threat threat : threats) {
                            cupboard()
                                    .withDatabase(databaseHelper.getWritableDatabase())
                                    .delete(threat);
                            result++;
                        }
                    } finally {
                        if (threats != null)
                            threats.close();
                    }
                    logMessage("Deleted: " + result);
                    logMessage("end: deleteInternal: " + uri);
                } else {
                    throw new RuntimeException("Uri " + uri + " does not allow individual deletes.");
                }
                break;
            default:
                throw new RuntimeException("Uri " + uri + " does not allow deletes. Match=" + uriMatcher.match(uri));
        }
        return result;
    }

    /**
     * Performs the write for insert() and returns a Uri naming what was written. Each Uri is built
     * to match a read pattern registered in onCreate: wifi/bssid/<bssid>, wifiwhitelist/<bssid> or
     * threats/id/<id>. Any unlisted match code throws.
     */
    private Uri insertInternal(Uri uri, ContentValues values) {
        logMessage("start: insertInternal");


        Uri rval;
        long id;
        switch (uriMatcher.match(uri)) {
            // Stores nothing. Its effect is the notification insert() sends afterwards:
            // getNotificationUri maps this code to the settings Uri, so notifyListeners pushes the
            // stored settings to native again.
            case SETTINGS_UPDATE_INTERNAL:
                logMessage("end: insertInternal");
                rval = ZDetectionProvider.getContentUriSettingsUpdateInternal(getContext());
                break;
            case WIFI_TABLE:
                // Stores values as a WifiConnection row. The returned Uri carries the bssid taken
                // from values, so bssid aa:bb gives .../wifi/bssid/aa:bb.
                cupboard().
                        withDatabase(databaseHelper.getWritableDatabase()).
                        put(WifiConnection.class, values);
                logMessage("end: insertInternal");
                rval = Uri.parse(ZDetectionProvider.getContentUriWifi(getContext()) + "/bssid/" + values.getAsString("bssid"));
                break;
            // The list path and an entry path insert the same way. The bssid in the stored values,
            // not any bssid in the Uri, names the new entry.
            case WHITELIST_AP_TABLE_ENTRY:
            case WHITELIST_AP_TABLE:
                cupboard().
                        withDatabase(databaseHelper.getWritableDatabase()).
                        put(WifiWhitelist.class, values);
                logMessage("end: insertInternal");
                rval = Uri.parse(ZDetectionProvider.getContentUriWhitelistWifi(getContext()) + "/" + values.getAsString("bssid"));
                break;
            case THREAT_ENTRY:
            case THREAT_UUID_ENTRY:
            case THREAT_TYPE_TABLE_ENTRY:
            case THREATS_TABLE:
                // The forensic JSON arrives under threatForensicJSON and is passed through
                // DecryptingThreatCursor.decryptValue. Its result replaces the field before the
                // row is stored.
                String base64EncrpytedForensicJSON = values.getAsString("threatForensicJSON");
                String decrypted = DecryptingThreatCursor.decryptValue(base64EncrpytedForensicJSON);
                values.put("threatForensicJSON", decrypted);
                // put returns the row id, which becomes a threats/id/<id> Uri that the
                // THREAT_ENTRY query can read back; id 42 gives .../threats/id/42.
                id = cupboard().
                        withDatabase(databaseHelper.getWritableDatabase()).
                        put(Threat.class, values);
                logMessage("end: insertInternal");
                rval = Uri.parse(ZDetectionProvider.getContentUriThreats(getContext()) + "/id/" + id);
                break;
            default:
                throw new RuntimeException("Uri " + uri + " does not allow inserts");
        }
        return rval;
    }

    static {
        // Runs once when the class is loaded, before any provider instance or database helper is
        // created.
        ZDetectionDatabaseHelper.resetGuard();
    }

    /**
     * Notifies observers of nUri, then pushes the full settings set to native for the settings,
     * app whitelist and Wi‑Fi whitelist Uris only. If that push throws, every ZConfig row is
     * deleted, the helper reseeds defaults and the push is retried once. A second failure is only
     * logged, so callers of insert, update and delete never see it.
     */
    private void notifyListeners(Uri nUri) {
        logMessage("Start: Notifying listeners about content provider changes: notifyUri=" + nUri);
        getContext().getContentResolver().notifyChange(nUri, null);
        Uri contentUri = getContentUriSettings(getContext());

        /**
         * Settings or whitelist changes are pushed on to the native side
         */
            Uri contentwhiteappUri = getContentUriWhitelistApp(getContext());

            Uri contentwfiwhiteappUri = getContentUriWhitelistWifi(getContext());

        // Uses exact Uri equality, so an entry Uri such as settings/<key> would not trigger a push
        // here. That is why getNotificationUri first maps every settings and whitelist code to its
        // family Uri.
        if ((nUri.equals(contentUri)) || nUri.equals(contentwhiteappUri) || nUri.equals(contentwfiwhiteappUri)) {
            try {
                sendSettingsToNative();
            } catch (Exception ex) {
                ZLog.w("Resetting content provider to default settings");
                /**
                 * Drop all settings and seed the defaults again
                 */
                cupboard().
                        withDatabase(databaseHelper.getWritableDatabase()).
                        delete(ZConfig.class);
                // Reseeds on the same writable database right after the delete, so the retry below
                // reads the seeded rows rather than an empty table.
                databaseHelper.seedDefaultConfigs(databaseHelper.getWritableDatabase());

                try {
                    sendSettingsToNative();
                } catch (Exception ex2) {
                    ZLog.w("Sending the default settings to native failed: " + ex2);
                }
            }
        }
        logMessage("End: Notifying listeners about content provider changes: notifyUri=" + nUri);
    }

    /**
     * Throws only when checkValue is the key being checked (against) and value is null. For any
     * other key it returns without looking at value.
     */
    private void checkSettingValue(ZConfigs checkValue, ZConfigs against, Enum value) {
        if (checkValue != against)
            return;
        if (value == null)
            throw new RuntimeException("Invalid settings value for key:" + checkValue);
    }

    /**
     * Prefixes the thread name so that calls running on different threads can be told apart in the
     * log.
     */
    private void logMessage(String message) {
        ZLog.i("ZDetectionProvider(" + Thread.currentThread().getName() + "): " + message);
    }

    /**
     * This method does validation of the key and the value being set, values
     * might always be in som enum type, so here we cast them to the relevant
     * enum values, this way we know that nobody set a wrong value.
     */

    private void applySetting(String key, int value) {
        {
            // Scans every ZConfigs constant for the one whose text key equals key. If two
            // constants shared a key, the later one would win; if none matches, the update throws.
            ZConfigs key2 = null;
            for (ZConfigs key1 : ZConfigs.values()) {

                if (key1.getTextKey().equals(key)) {
                    key2 = key1;
                }
            }
            if (key2 == null) {
                throw new RuntimeException("Invalid settings key: " + key);
            }
            // Each of these calls builds its enum from value whether or not it applies, but only
            // the call whose second argument equals key2 can throw. Generated protobuf
            // valueOf(int) yields null for a number with no constant, so an engine state number
            // not defined in engine_state rejects the update. Local and remote severity share the
            // event_severity enum.
            checkSettingValue(key2, ZConfigs.DETECTION_ENGINE_STATE, ZipsZcloud.zEventSendApplicationSettings.engine_state.valueOf(value));
            checkSettingValue(key2, ZConfigs.DETECTION_MODIFIED_FROM, ZipsZcloud.zEventSendApplicationSettings.engine_modification_source.valueOf(value));
            checkSettingValue(key2, ZConfigs.LOCAL_EVENT_DETAIL, ZipsZcloud.zEventSendApplicationSettings.event_detail.valueOf(value));
            checkSettingValue(key2, ZConfigs.LOCAL_EVENT_SEVERITY, ZipsZcloud.zEventSendApplicationSettings.event_severity.valueOf(value));
            checkSettingValue(key2, ZConfigs.REMOTE_EVENT_SEVERITY, ZipsZcloud.zEventSendApplicationSettings.event_severity.valueOf(value));
        }
    }


    /**
     * Maps a matched Uri to the family Uri that observers register for and that notifyListeners
     * compares against. Whitelist entries map to wifiwhitelist, the listed threat paths to
     * threats, settings and settings_update_internal to settings, and wifi paths to wifi. Other
     * codes, including the threat category paths, fall back to the bare authority Uri.
     */
    private Uri getNotificationUri(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case WHITELIST_AP_TABLE:
            case WHITELIST_AP_TABLE_ENTRY:
                return getContentUriWhitelistWifi(getContext());
            case THREATS_TABLE:
            case THREAT_ENTRY:
            case THREAT_UUID_ENTRY:
            case THREAT_TYPE_TABLE_ENTRY:
                return getContentUriThreats(getContext());
            case SETTINGS_UPDATE_INTERNAL:
            case SETTINGS_TABLE:
            case SETTINGS_TABLE_ENTRY:
                return getContentUriSettings(getContext());
            case WIFI_TABLE:
            case WIFI_TABLE_ENTRY:
                return getContentUriWifi(getContext());
            default:
                return getContentUri(getContext());
        }
    }

    /**
     * Builds one settings message from the current database and sends it synchronously. Both
     * tables are read in full each time, so the native side receives a complete snapshot rather
     * than only the changed row.
     */
    private void sendSettingsToNative() {
        /**
         * The way local settings get copied to the native adapter is:
         *
         * 1. Settings are changed throught the zdetection provider
         * 2. After settings get updated, we call this function to propagate it to zips zcloud
         *
         * It runs on the caller's thread, so a failure reaches notifyListeners, which seeds the defaults.
         */
        new Runnable() {
            @Override
            public void run() {
                logMessage("Sending app settings to native");
                ZipsZcloud.zEventSendApplicationSettings.Builder payload = ZipsZcloud.zEventSendApplicationSettings.newBuilder();
                QueryResultIterable<ZConfig> configs = cupboard().
                        withDatabase(databaseHelper.getReadableDatabase()).
                        query(ZConfig.class).
                        query();
                // Each stored ZConfig row is folded into the payload by ConfigSettingsApplier, in
                // the order the query returns the rows.
                for (ZConfig zConfig : configs) {
                    ConfigSettingsApplier.applySetting(payload, zConfig);
                }
                configs.close();

                QueryResultIterable<WifiWhitelist> whitelist = cupboard().
                        withDatabase(databaseHelper.getReadableDatabase()).
                        query(WifiWhitelist.class).
                        query();

                // Appends each whitelisted bssid to the payload's repeated whitelist field, one
                // entry per row, so duplicate rows would appear twice.
                for (WifiWhitelist wifiWhitelist : whitelist) {
                    payload.addBssidWhitelist(wifiWhitelist.bssid);
                }
                whitelist.close();

                // Wraps the payload, stamped with the send time in milliseconds, inside a command,
                // then passes it to Zcloud.notifyZipsCommand under
                // COMMAND_CONTENT_PROVIDER_SETTINGS.
                ZipsInternal.zCommandContentProviderSettings.Builder ev = ZipsInternal.zCommandContentProviderSettings.newBuilder()
                        .setLocalSettings(payload)
                        .setTimestamp(System.currentTimeMillis());
                ZipsInternal.zIPSCommand command = ZipsInternal.zIPSCommand.newBuilder()
                        .setResponseContentProviderSettings(ev.build())
                        .build();

                Zcloud.notifyZipsCommand(ZipsInternal.zips_command_names.COMMAND_CONTENT_PROVIDER_SETTINGS, command);
                logMessage("Done: Sending app settings to native");
            }
        }.run();
    }

    /**
     * The authority is the host app's package name plus .zdetection.provider, so each app
     * embedding this provider gets its own authority; package com.example.app gives
     * com.example.app.zdetection.provider. If reading the package name throws, for example on a
     * null context, a fixed fallback is returned.
     */
    public static String getAuthority(Context c) {
        try {
            return c.getPackageName() + ".zdetection.provider";
        } catch (Exception ex) {
            return "com.prinevia.zdetection.zdetection.provider";
        }
    }

    /**
     * Root Uri with no path; getNotificationUri uses it for codes that have no family of their
     * own.
     */
    public static Uri getContentUri(Context c) {
        return Uri.parse("content://" + ZDetectionProvider.getAuthority(c));
    }

    public static Uri getContentUriSettings(Context c) {
        return Uri.parse("content://" + ZDetectionProvider.getAuthority(c) + "/settings");
    }

    /**
     * An insert at this Uri stores nothing and only forces a settings push.
     */
    public static Uri getContentUriSettingsUpdateInternal(Context c) {
        return Uri.parse("content://" + ZDetectionProvider.getAuthority(c) + "/settings_update_internal");
    }

    public static Uri getContentUriThreats(Context c) {
        return Uri.parse("content://" + ZDetectionProvider.getAuthority(c) + "/threats");
    }

    /**
     * This and the device and network Uris are category views over threats, filtered by
     * ThreatCategory in internal_query. Update, delete and insert throw for them, so they are
     * read-only.
     */
    public static Uri getContentUriThreatsApps(Context c) {
        return Uri.parse("content://" + ZDetectionProvider.getAuthority(c) + "/threats/apps");
    }

    /**
     * Base for threats/type/<internal id>; callers append the threat type's internal id as the
     * last segment.
     */
    public static Uri getContentUriThreatsByType(Context c) {
        return Uri.parse("content://" + ZDetectionProvider.getAuthority(c) + "/threats/type");
    }

    public static Uri getContentUriThreatsDevice(Context c) {
        return Uri.parse("content://" + ZDetectionProvider.getAuthority(c) + "/threats/device");
    }

    public static Uri getContentUriThreatsNetwork(Context c) {
        return Uri.parse("content://" + ZDetectionProvider.getAuthority(c) + "/threats/network");
    }

    public static Uri getContentUriWhitelistApp(Context c) {
        return Uri.parse("content://" + ZDetectionProvider.getAuthority(c) + "/appwhitelist");
    }

    public static Uri getContentUriWhitelistWifi(Context c) {
        return Uri.parse("content://" + ZDetectionProvider.getAuthority(c) + "/wifiwhitelist");
    }

    public static Uri getContentUriWifi(Context c) {
        return Uri.parse("content://" + ZDetectionProvider.getAuthority(c) + "/wifi");
    }

    /**
     * Returns the count from deleteInternal narrowed to int, then notifies the family Uri, which
     * for whitelist deletes also pushes settings to native. An unsupported Uri throws before any
     * notification is sent.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        logMessage("start: delete: " + uri);

        int result;
        result = (int) deleteInternal(uri, selection, selectionArgs);
        notifyListeners(getNotificationUri(uri));
        logMessage("end: delete: " + uri);
        return result;
    }

    @Override
    public String getType(Uri uri) {


        switch (uriMatcher.match(uri)) {
            case SETTINGS_TABLE:
                return "vnd.android.cursor.dir/vnd.com.prinevia.zdetection.provider.settings";
            case SETTINGS_TABLE_ENTRY:
                return "vnd.android.cursor.item/vnd.com.prinevia.zdetection.provider.settings";
            case THREATS_TABLE:
            case THREAT_TYPE_TABLE_ENTRY:
                return "vnd.android.cursor.dir/vnd.com.prinevia.zdetection.provider.threat";
            case THREAT_ENTRY:
            case THREAT_UUID_ENTRY:
                return "vnd.android.cursor.item/vnd.com.prinevia.zdetection.provider.threat";
            case WIFI_TABLE:
                return "vnd.android.cursor.dir/vnd.com.prinevia.zdetection.provider.wifi";
            case WIFI_TABLE_ENTRY:
                return "vnd.android.cursor.item/vnd.com.prinevia.zdetection.provider.wifi";
            case WHITELIST_AP_TABLE:
                return "vnd.android.cursor.dir/vnd.com.prinevia.zdetection.provider.wifiwhitelist";
            case WHITELIST_AP_TABLE_ENTRY:
                return "vnd.android.cursor.item/vnd.com.prinevia.zdetection.provider.wifiwhitelist";
        }
        return null;
    }

    /**
     * An SQLiteConstraintException raised during the insert or its notification is swallowed and
     * reported as a null Uri. Other exceptions, including one for an unsupported Uri, propagate to
     * the caller.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        logMessage("start: insert: " + uri);
        Uri result;
        try {
            result = insertInternal(uri, values);
            notifyListeners(getNotificationUri(uri));
            logMessage("end: insert: " + uri);
        } catch (SQLiteConstraintException e) {
            logMessage("end: insert: " + uri);
            result = null;
        }

        return result;
    }

    /**
     * Builds the cursor for query() without setting a notification Uri. Collection paths return
     * every row and entry paths select by a path segment. Threat results are wrapped in
     * DecryptingThreatCursor. An unknown Uri throws.
     */
    public Cursor internal_query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        logMessage("start: internal_query: " + uri);


        Cursor result = null;
        switch (uriMatcher.match(uri)) {
            case SETTINGS_TABLE:
                logMessage("end: internal_query: " + uri);
                result = cupboard().
                        withDatabase(databaseHelper.getReadableDatabase()).
                        query(ZConfig.class).
                        getCursor();
                break;
            case SETTINGS_TABLE_ENTRY:
                logMessage("end: internal_query: " + uri);
                result = cupboard().
                        withDatabase(databaseHelper.getReadableDatabase()).
                        query(ZConfig.class).
                        withSelection("key = ?", uri.getPathSegments().get(1)).
                        getCursor();
                break;
            case WHITELIST_AP_TABLE:
                logMessage("end: internal_query: " + uri);
                result = cupboard().
                        withDatabase(databaseHelper.getReadableDatabase()).
                        query(WifiWhitelist.class).
                        getCursor();
                break;
            case WHITELIST_AP_TABLE_ENTRY:
                logMessage("end: internal_query: " + uri);
                result = cupboard().
                        withDatabase(databaseHelper.getReadableDatabase()).
                        query(WifiWhitelist.class).
                        withSelection("bssid = ?", uri.getPathSegments().get(1)).
                        getCursor();
                break;
            case THREATS_TABLE: {
                DatabaseCompartment.QueryBuilder<Threat> threatQuery = cupboard().
                        withDatabase(databaseHelper.getReadableDatabase()).
                        query(Threat.class);

                // Hides excluded threat types from this listing by putting their internal ids in a
                // NOT IN clause, then joins the caller's selection, if any, after it with AND.
                // With excluded ids 3 and 7 and selection mitigated = ?, the clause becomes
                // threatInternalId NOT IN (3,7) AND mitigated = ?.
                Collection<Integer> excluded = ZDetectionInternal.getThreatResponseManager().getExcludedThreatTypes();

                boolean hasExcluded = excluded.size() > 0;
                StringBuilder where = new StringBuilder();
                if (hasExcluded) {
                    where.append("threatInternalId NOT IN (" + TextUtils.join(",", excluded) + ")");
                }
                if (!TextUtils.isEmpty(selection)) {
                    if (hasExcluded) {
                        where.append(" AND ");
                    }
                    where.append(selection);
                }
                String whereClause = where.toString();
                // With neither exclusions nor a selection, no where clause is set and every threat
                // is returned. selectionArgs are bound only when a clause exists.
                if (!TextUtils.isEmpty(whereClause)) {
                    threatQuery.withSelection(whereClause, selectionArgs);
                }
                logMessage("end: internal_query: " + uri);
                // Orders by mitigated ascending, so unmitigated threats come first, and within
                // each group by newest threatTime first.
                result = new DecryptingThreatCursor(threatQuery.orderBy("mitigated, threatTime DESC").getCursor());
                break;
            }
            case THREATS_TABLE_DEVICE:
            case THREATS_TABLE_NETWORK:
            case THREATS_TABLE_APPS:


                DatabaseCompartment.QueryBuilder<Threat> result2 = cupboard().
                        withDatabase(databaseHelper.getReadableDatabase()).
                        query(Threat.class);

                // Here excluded types are left out of an allow list instead of being written as
                // NOT IN. Every ThreatType that is not excluded and belongs to this path's
                // category adds its value to an IN list.
                Collection<Integer> mitigate = ZDetectionInternal.getThreatResponseManager().getExcludedThreatTypes();

                StringBuilder condition = new StringBuilder();

                Set<Integer> categoryCodes = new HashSet<Integer>();

                // For threats/network, if the NETWORK types have values 1, 2 and 5 and 2 is
                // excluded, categoryCodes ends as {1,5} and the clause reads threatInternalId IN
                // (1,5). The HashSet gives the list no fixed order, which does not change the
                // result.
                for (ThreatType type : ThreatType.values()) {
                    Integer code = type.getValue();
                    if (!mitigate.contains(code)) {

                        switch (uriMatcher.match(uri)) {
                            case THREATS_TABLE_DEVICE: {
                                if (ThreatCategory.DEVICE == type.getThreatCategory()) {
                                    categoryCodes.add(type.getValue());
                                }
                                break;
                            }
                            case THREATS_TABLE_NETWORK: {
                                if (ThreatCategory.NETWORK == type.getThreatCategory()) {
                                    categoryCodes.add(type.getValue());
                                }
                                break;
                            }
                            case THREATS_TABLE_APPS: {
                                if (ThreatCategory.APPLICATION == type.getThreatCategory()) {
                                    categoryCodes.add(type.getValue());
                                }
                                break;
                            }
                        }
                    }
                }

                // If every type in the category is excluded, the list is empty. SQLite accepts IN
                // () and it matches no rows, so the cursor comes back empty.
                condition.append("threatInternalId  IN (" + TextUtils.join(",", categoryCodes) + ")");
                boolean selectionDefined = !TextUtils.isEmpty(selection);

                if (selectionDefined) {
                    condition.append(" AND ");
                    condition.append(selection);
                }

                logMessage("\t6");
                result2 = result2.withSelection(condition.toString(), selectionArgs);
                logMessage("end: internal_query: " + uri);

                result = new DecryptingThreatCursor(result2.orderBy("mitigated, threatTime DESC").getCursor());
                break;

            // threats/id/<id> and threats/uuid/<uuid> have three segments, so the key sits at
            // index 2.
            case THREAT_ENTRY:
                logMessage("end: internal_query: " + uri);
                result = new DecryptingThreatCursor(cupboard().
                        withDatabase(databaseHelper.getReadableDatabase()).
                        query(Threat.class).
                        withSelection("_id = ?", uri.getPathSegments().get(2)).
                        getCursor());
                break;
            case THREAT_UUID_ENTRY:
                logMessage("end: internal_query: " + uri);
                result = new DecryptingThreatCursor(cupboard().
                        withDatabase(databaseHelper.getReadableDatabase()).
                        query(Threat.class).
                        withSelection("threatUUID = ?", uri.getPathSegments().get(2)).
                        getCursor());
                break;
            // wifi/bssid/<bssid> can match several connection records; the newest connectTime
            // comes first.
            case WIFI_TABLE_ENTRY:
                logMessage("end: internal_query: " + uri);
                result = cupboard().
                        withDatabase(databaseHelper.getReadableDatabase()).
                        query(WifiConnection.class).
                        withSelection("bssid = ?", uri.getPathSegments().get(2)).
                        orderBy("connectTime DESC").
                        getCursor();
                break;
            // Selects every threat with the given internal type id, unordered. The excluded-type
            // filter used by the list paths is not added here.
            case THREAT_TYPE_TABLE_ENTRY: {
                logMessage("end: internal_query: " + uri);
                result = new DecryptingThreatCursor(cupboard().
                        withDatabase(databaseHelper.getReadableDatabase()).
                        query(Threat.class).
                        withSelection("threatInternalId = ?", uri.getPathSegments().get(2)).
                        getCursor());
                break;
            }
            default:
                throw new RuntimeException("Unknown URI");
        }


        return result;
    }

    /**
     * Runs when the provider starts, before any other call, and registers every path under the
     * authority from getAuthority. Uris resolve to this provider only when the host app declares
     * that same authority for it.
     */
    @Override
    public boolean onCreate() {
        Zcloud.no_op_load();
        logMessage("start: onCreate");

        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // A * matches one segment of any text. settings/<key> and wifiwhitelist/<bssid> therefore
        // have one segment after the table name, while the threat and wifi entry patterns have
        // two.
        uriMatcher.addURI(ZDetectionProvider.getAuthority(getContext()), "settings", SETTINGS_TABLE);
        uriMatcher.addURI(ZDetectionProvider.getAuthority(getContext()), "settings/*", SETTINGS_TABLE_ENTRY);

        uriMatcher.addURI(ZDetectionProvider.getAuthority(getContext()), "wifiwhitelist", WHITELIST_AP_TABLE);
        uriMatcher.addURI(ZDetectionProvider.getAuthority(getContext()), "wifiwhitelist/*", WHITELIST_AP_TABLE_ENTRY);

        uriMatcher.addURI(ZDetectionProvider.getAuthority(getContext()), "threats", THREATS_TABLE);
        uriMatcher.addURI(ZDetectionProvider.getAuthority(getContext()), "threats/id/*", THREAT_ENTRY);
        uriMatcher.addURI(ZDetectionProvider.getAuthority(getContext()), "threats/uuid/*", THREAT_UUID_ENTRY);
        uriMatcher.addURI(ZDetectionProvider.getAuthority(getContext()), "threats/type/*", THREAT_TYPE_TABLE_ENTRY);

        uriMatcher.addURI(ZDetectionProvider.getAuthority(getContext()), "settings_update_internal", SETTINGS_UPDATE_INTERNAL);
        uriMatcher.addURI(ZDetectionProvider.getAuthority(getContext()), "threats/network", THREATS_TABLE_NETWORK);
        uriMatcher.addURI(ZDetectionProvider.getAuthority(getContext()), "threats/apps", THREATS_TABLE_APPS);
        uriMatcher.addURI(ZDetectionProvider.getAuthority(getContext()), "threats/device", THREATS_TABLE_DEVICE);

        uriMatcher.addURI(ZDetectionProvider.getAuthority(getContext()), "wifi", WIFI_TABLE);
        uriMatcher.addURI(ZDetectionProvider.getAuthority(getContext()), "wifi/bssid/*", WIFI_TABLE_ENTRY);


        // Created after the matcher and shared by every operation for the life of the provider.
        databaseHelper = new ZDetectionDatabaseHelper(getContext());
        logMessage("end: onCreate");
        return true;
    }

    /**
     * Sets the cursor's notification Uri to the family Uri, the one the write methods notify. A
     * cursor opened on an entry such as settings/<key> is therefore told to refresh when any
     * settings row changes.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        logMessage("start: query: " + uri);


        Cursor result = internal_query(uri, projection, selection, selectionArgs, sortOrder);
        if (result != null)
            result.setNotificationUri(getContext().getContentResolver(), getNotificationUri(uri));
        logMessage("end: query: " + uri);
        return result;
    }

    /**
     * Returns the count from updateInternal narrowed to int. The notification goes to the family
     * Uri, so a settings/<key> update reaches notifyListeners as the settings Uri and triggers the
     * push to native.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        logMessage("start: update: " + uri);
        int result;
        result = (int) updateInternal(uri, values, selection, selectionArgs);
        notifyListeners(getNotificationUri(uri));

        logMessage("end: update: " + uri);
        return result;
    }

}
