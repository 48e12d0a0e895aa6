/*
 * Builds a NetworkThreatClassification lazily from threat records read through the app's content
 * provider. getClassification creates a fresh classification and runs calculate on it. calculate
 * looks up the stored record for the current Wi-Fi connection, then lists network threats and adds
 * each one as active unless it is mitigated. The calculated flag records whether the last run
 * finished, and while it is false each getClassification call discards the old object and starts
 * over.
 */
package com.prinevia.zdetection.threats;

import android.content.Context;
import android.database.sqlite.SQLiteCantOpenDatabaseException;

import com.prinevia.zdetection.WifiHelper;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.db.model.WifiConnection;
import com.prinevia.zlog.ZLog;

import java.util.List;

import nl.qbusict.cupboard.CupboardFactory;

public class NetworkThreatClassifier {

    private static final String TAG = "NetworkThreatClassifier";

    private final Context context;
    private NetworkThreatClassification     networkThreatClassification;
    /**
     * Set to true only after a run completes without a database open failure.
     */
    private boolean                         calculated                          = false;

    public NetworkThreatClassifier(Context context) {
        this.context = context;
    }

    private static void info(String msg, Object... args) {
        ZLog.i(TAG + ": " + msg, args);
    }

    public void calculate ()
    {
        try
        {
            WifiConnection wifiConnection = null;

            //Get the device connectivity
            wifiConnection = new WifiConnection(WifiHelper.getCurrentBSSID(context), WifiHelper.getCurrentSSID(context), WifiHelper.getCurrentGateway(context),"","");

            // Encryption happens before the bssid goes into the query path, so the lookup uses its
            // encrypted form.
            wifiConnection.encrypt();
            wifiConnection = CupboardFactory.cupboard().withContext(context).query(ZDetectionProvider.getContentUriWifi (context).buildUpon().appendPath("bssid").appendPath(wifiConnection.bssid).build(), WifiConnection.class).get();

            // The lookup may find no matching record, hence the null check before decrypting.
            if (wifiConnection != null) {
                wifiConnection.decrypt();
            }

            List<Threat> threatModels = CupboardFactory.cupboard().withContext(context).query(ZDetectionProvider.getContentUriThreatsNetwork(context), Threat.class).list();

            for (Threat threat : threatModels)
            {
                boolean isActiveThreat = true;

                if(threat.isMitigated())
                {
                    isActiveThreat = false;
                }

                // Needs networkThreatClassification already set, as getClassification ensures.
                // Running calculate twice on one object would add each threat twice.
                networkThreatClassification.addThreat(threat, isActiveThreat);
            }
            calculated = true;
        }
        catch (SQLiteCantOpenDatabaseException e)
        {
            info("Cannot open threat database, classification is incomplete: " + e);
            // Threats added before the failure stay in the object, and getClassification still
            // returns that partial result. The false flag makes the next call rebuild it from
            // scratch.
            calculated = false;
        }
    }

    /**
     * Gets the network threat classification, calculating it if it is missing or not yet calculated.
     */
    public NetworkThreatClassification getClassification() {
        if ((networkThreatClassification == null) || (!calculated)) {
            networkThreatClassification = new NetworkThreatClassification();
            calculate();
        }
        return networkThreatClassification;
    }
}
