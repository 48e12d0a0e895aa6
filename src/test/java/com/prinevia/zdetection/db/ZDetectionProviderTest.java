package com.prinevia.zdetection.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;


import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ZConfigs;
import com.prinevia.zdetection.database.ZDetectionDatabaseHelper;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.threats.ThreatUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ZDetectionProviderTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ZDetectionInternal.setAppContext(context);
        // each test starts with a new database, as a newly installed app does: its defaults are seeded again
        ZDetectionDatabaseHelper.resetGuard();
        Robolectric.buildContentProvider(ZDetectionProvider.class).create(ZDetectionProvider.getAuthority(context));
    }

    private int count(Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    private String settingValue(Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        try {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndex("value"));
        } finally {
            cursor.close();
        }
    }

    @Test
    public void threatIsReadBackByTypeUuidAndCategoryThenDeleted() {
        Threat threat = new Threat();
        threat.threatInternalId = ThreatType.DEVICE_ROOTED.getValue();
        threat.threatUUID = "uuid-1";
        threat.threatTime = 1000L;
        threat.threatForensicJSON = "{}";
        assertNotNull(cupboard().withContext(context).put(ZDetectionProvider.getContentUriThreats(context), threat));

        assertEquals(ThreatType.DEVICE_ROOTED.getValue(), ThreatUtil.getThreat(context, "uuid-1").getThreatInternalID());
        assertEquals(1, count(Uri.withAppendedPath(ZDetectionProvider.getContentUriThreatsByType(context),
                String.valueOf(ThreatType.DEVICE_ROOTED.getValue()))));
        assertEquals(1, count(ZDetectionProvider.getContentUriThreatsDevice(context)));
        assertEquals(0, count(ZDetectionProvider.getContentUriThreatsNetwork(context)));
        assertEquals(0, count(ZDetectionProvider.getContentUriThreatsApps(context)));

        ThreatUtil.deleteAllThreats(context);
        assertNull(ThreatUtil.getThreat(context, "uuid-1"));
    }

    @Test
    public void settingIsReadBackAndWhitelistedWifiMatches() {
        Uri setting = Uri.withAppendedPath(ZDetectionProvider.getContentUriSettings(context), ZConfigs.DETECTION_ENGINE_STATE.getTextKey());
        ContentValues values = new ContentValues();
        values.put("value", 0);
        assertEquals(1, context.getContentResolver().update(setting, values, null, null));
        assertEquals("0", settingValue(setting));
        // a local change of the engine state marks the setting as modified locally
        assertEquals("1", settingValue(Uri.withAppendedPath(ZDetectionProvider.getContentUriSettings(context), ZConfigs.DETECTION_MODIFIED_FROM.getTextKey())));

        ContentValues wifi = new ContentValues();
        wifi.put("bssid", "00:11:22:33:44:55");
        context.getContentResolver().insert(ZDetectionProvider.getContentUriWhitelistWifi(context), wifi);
        assertEquals(1, count(Uri.withAppendedPath(ZDetectionProvider.getContentUriWhitelistWifi(context), "00:11:22:33:44:55")));
        assertEquals(0, count(Uri.withAppendedPath(ZDetectionProvider.getContentUriWhitelistWifi(context), "66:77:88:99:aa:bb")));
    }
}
