/*
 * Tracks the Wi-Fi connection lifecycle by keeping one row per access point in a content provider
 * and reporting connects and disconnects to ZDetectionInternal. checkWifi2 looks up the stored row
 * for the bssid and decides whether this is a new network, a reconnect to check again, or a repeat
 * within five seconds of the last connect. It then writes the row back and remembers the bssid in
 * lastWifiBssid. onWifiDisconnected uses that remembered value to find the same row, stamp its
 * disconnect time and clear it, so it depends on checkWifi2 having run first. Rows are decrypted
 * before their fields are read and encrypted again before being written.
 */
package com.prinevia.zdetection.vulntests;

import android.content.ContentValues;
import android.content.Context;

import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.db.model.WifiConnection;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zlog.ZLog;

import java.util.concurrent.TimeUnit;

import nl.qbusict.cupboard.CupboardFactory;

public class WifiTracker {
    /**
     * Single shared instance, so lastWifiBssid carries state from one checkWifi2 call to the next
     * onWifiDisconnected call.
     */
    public static final WifiTracker instance = new WifiTracker();
    /**
     * Set at the end of checkWifi2 and cleared only after a matching row is updated on disconnect;
     * null means no connection is currently known.
     */
    private String lastWifiBssid = null;

    private WifiTracker() {
    }

    private static void logWifi(String s, Object... args) {
        ZLog.i("ZWifiTracker: " + s, args);
    }

    void onWifiDisconnected(Context ctx) {
        logWifi("Current Wifi disconnected: lastWifiBSSID="+lastWifiBssid);
        // With no remembered network, listeners still get a disconnect notification, with an empty
        // bssid.
        if (lastWifiBssid==null)
            ZDetectionInternal.notifyNetworkDisconnect("");
        else {
            // The lookup uses the remembered value as the bssid path segment, which is
            // connection.bssid as it stood after encrypt() ran in checkWifi2.
            WifiConnection connection = CupboardFactory.cupboard().withContext(ctx).
                    query(
                            ZDetectionProvider.getContentUriWifi(ctx).buildUpon().appendPath("bssid").appendPath(lastWifiBssid).build(),
                            WifiConnection.class)
                    .get();

            if (connection!=null) {
                connection.decrypt();
                connection.disconnectTime = System.currentTimeMillis();
                ZDetectionInternal.notifyNetworkDisconnect(connection.bssid);

                ZipsStatistics.setStat("STAT_WIFI_DISCONNECTED", connection.disconnectTime);
                ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "WiFi Disconnect: "+connection.ssid);
                connection.encrypt();
                ContentValues cv = CupboardFactory.cupboard().withEntity(WifiConnection.class).
                        toContentValues(connection);
                // Updates by _id so only this row changes; the positive disconnectTime means the
                // next checkWifi2 for this bssid runs its checks again instead of treating it as
                // too quick.
                CupboardFactory.cupboard().withContext(ctx).
                        update(
                                ZDetectionProvider.getContentUriWifi(ctx),
                                cv, "_id = ?",
                                connection._id.toString()
                        );
                lastWifiBssid = null;
            } else {
                // No stored row was found: an empty bssid is reported and lastWifiBssid is left
                // unchanged.
                ZDetectionInternal.notifyNetworkDisconnect("");
            }
        }
    }

    public void checkWifi2(Context ctx, String bssid, String ssid, String ip, String mask, String wifiDetails) {
        logWifi("checkWifi(): " + ssid + ","+ bssid);

        // Fresh candidate entry; if a stored row exists it replaces this object below, so the
        // presence of _id later decides between update and insert.
        WifiConnection connection = new WifiConnection(bssid, ssid, ip, mask, wifiDetails);

        logWifi("\tSearching for a previous WifiConnection entry: " + connection.bssid);
        WifiConnection existingConnection = CupboardFactory.cupboard().withContext(ctx).
                query(
                        ZDetectionProvider.getContentUriWifi(ctx).buildUpon()
                                .appendPath("bssid").appendPath(connection.getEncryptedBssid())
                                .build(),
                        WifiConnection.class)
                .get();

        boolean tooQuick = false;

        if (existingConnection != null) {
            existingConnection.decrypt();
            logWifi("\tFound a previous connection this wifi: ");
            logWifi("\tSSID: " + existingConnection.ssid);
            logWifi("\tBSSID: " + existingConnection.bssid);
            logWifi("\tDisconnect Time: " + existingConnection.disconnectTime);
            logWifi("\tConnect Time: " + existingConnection.connectTime);

            // Measured from the previous connect time, not from the disconnect.
            long timeBetween = System.currentTimeMillis() - existingConnection.connectTime;
            logWifi("\tTime between connections: " + timeBetween);

            // Example: connectTime 3000 ms ago with disconnectTime 0 gives 3000 <= 5000, so
            // tooQuick; 6000 ms ago, or any positive disconnectTime, takes the checks branch
            // instead.
            if (existingConnection.disconnectTime <= 0 && timeBetween <= TimeUnit.SECONDS.toMillis(5)) {
                tooQuick = true;
            }

            if (tooQuick) {
                // The old connectTime is kept, so repeated quick calls are all measured from the
                // first connect.
                existingConnection.disconnectTime = 0;
                connection = existingConnection;
                logWifi("\tThis connection never disconnected or reconnected too quickly -- so no need to process again.");
            } else {
                logWifi("\tRunning checks on this WiFi");

                existingConnection.disconnectTime = 0;
                // Restarts the five-second window from now.
                existingConnection.connectTime = System.currentTimeMillis();
                ZipsStatistics.setStat("STAT_WIFI_CONNECTED", existingConnection.connectTime);
                ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "WiFi Connected: "+existingConnection.bssid);
                // false marks a network already on record; the new-network branch passes true.
                ZDetectionInternal.notifyNetworkConnect(existingConnection.bssid, false);
                connection = existingConnection;
            }
        } else {
            logWifi("\tThis is a new WiFi -- running checks.");
            // This is a new wifi id -- so we need to process it.
            ZipsStatistics.setStat("STAT_WIFI_CONNECTED", connection.connectTime);
            ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "WiFi Connected: " + connection.ssid);
            ZDetectionInternal.notifyNetworkConnect(connection.bssid, true);
        }

        // Encrypted just before persisting; connection is either the stored row, which has an _id,
        // or the new one, which does not.
        connection.encrypt();
        //Insert or Modify existing
        if (connection._id != null) {
            ContentValues values = CupboardFactory.cupboard().withEntity(WifiConnection.class).
                    toContentValues(connection);
            CupboardFactory.cupboard().withContext(ctx).
                    update(
                            ZDetectionProvider.getContentUriWifi(ctx), values, "_id = ?",
                            connection._id.toString()
                    );
        }
        else {
            // New network, so put inserts a fresh row.
            CupboardFactory.cupboard().withContext(ctx).
                    put(
                            ZDetectionProvider.getContentUriWifi(ctx),
                            connection
                    );
        }
        // Remembered for onWifiDisconnected, which searches by exactly this value.
        lastWifiBssid = connection.bssid;
    }

}
