/*
 * Builds an AppThreatClassification from the app threats stored in the content provider and caches
 * it. getClassification returns the cached result only after a successful load. Otherwise it
 * creates a fresh classification and fills it through calculate, so a database that could not be
 * opened is tried again on the next call.
 */
package com.prinevia.zdetection.threats;

import android.content.Context;
import android.database.sqlite.SQLiteCantOpenDatabaseException;

import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zlog.ZLog;

import java.util.List;

import nl.qbusict.cupboard.CupboardFactory;

public class AppThreatClassifier {
    private static final String TAG = "AppThreatClassifier";
    private final Context context;
    private AppThreatClassification appThreatClassification;
    /**
     * True only when the cached classification holds a complete load.
     */
    private boolean calculated = false;

    public AppThreatClassifier(Context context) {
        this.context = context;
    }

    private static void info(String message, Object... args) {
        ZLog.i(TAG + ": " + message, args);
    }

    /**
     * Expects appThreatClassification to be created already, as getClassification does before
     * calling this.
     */
    public void calculate() {
        try {
            List<Threat> threatsSorted = CupboardFactory.cupboard().withContext(context).query(ZDetectionProvider.getContentUriThreatsApps(context), Threat.class).list();
            for(Threat t : threatsSorted) {
                // Only threats that are not yet mitigated are classified
                if(!t.isMitigated()) {
                    appThreatClassification.addThreat(t);
                }
            }
            calculated = true;
        } catch (SQLiteCantOpenDatabaseException e) {
            calculated = false;
        }
    }

    public AppThreatClassification getClassification() {
        if((appThreatClassification != null && calculated)) {
            return appThreatClassification;
        }
        appThreatClassification = new AppThreatClassification();
        calculate();
        return appThreatClassification;
    }
}
