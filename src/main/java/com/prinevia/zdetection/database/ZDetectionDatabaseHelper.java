package com.prinevia.zdetection.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.prinevia.zdetection.api.v1.enums.ZConfigs;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.db.model.WifiConnection;
import com.prinevia.zdetection.db.model.WifiWhitelist;
import com.prinevia.zdetection.db.model.ZConfig;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

/**
 * SQLite store behind the zdetection provider. The tables are those of the models registered with
 * Cupboard below.
 */
public class ZDetectionDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "zdetection.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Set once the default settings have been checked in this process.
     */
    private static volatile boolean defaultsChecked;

    static {
        cupboard().register(Threat.class);
        cupboard().register(ZConfig.class);
        cupboard().register(WifiConnection.class);
        cupboard().register(WifiWhitelist.class);
    }

    public ZDetectionDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Makes the next opened database check its default settings again.
     */
    public static void resetGuard() {
        defaultsChecked = false;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        cupboard().withDatabase(db).createTables();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        cupboard().withDatabase(db).upgradeTables();
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        if (!defaultsChecked && !db.isReadOnly()) {
            seedDefaultConfigs(db);
            defaultsChecked = true;
        }
    }

    /**
     * Stores the default value of each setting that has no row yet.
     */
    public void seedDefaultConfigs(SQLiteDatabase db) {
        seedDefault(db, ZConfigs.DETECTION_ENGINE_STATE, ZipsZcloud.zEventSendApplicationSettings.engine_state.DETECTION_ENGINE_RUNNING.getNumber());
        seedDefault(db, ZConfigs.DETECTION_MODIFIED_FROM, ZipsZcloud.zEventSendApplicationSettings.engine_modification_source.ENGINE_MODIFICATION_SOURCE_SERVER_PLACEHOLDER.getNumber());
        seedDefault(db, ZConfigs.LOCAL_EVENT_DETAIL, ZipsZcloud.zEventSendApplicationSettings.event_detail.EVENT_DETAIL_PLACEHOLDER.getNumber());
        seedDefault(db, ZConfigs.LOCAL_EVENT_SEVERITY, ZipsZcloud.zEventSendApplicationSettings.event_severity.EVENT_SEVERITY_PLACEHOLDER.getNumber());
        seedDefault(db, ZConfigs.REMOTE_EVENT_SEVERITY, ZipsZcloud.zEventSendApplicationSettings.event_severity.EVENT_SEVERITY_PLACEHOLDER.getNumber());
    }

    private static void seedDefault(SQLiteDatabase db, ZConfigs key, int value) {
        if (cupboard().withDatabase(db).query(ZConfig.class).withSelection("key = ?", key.getTextKey()).get() == null) {
            ZLog.i("ZDetectionDatabaseHelper: seeding " + key.getTextKey() + "=" + value);
            cupboard().withDatabase(db).put(new ZConfig(key, value));
        }
    }
}
