/*
 * Serves danger-zone region requests by starting a background DangerZoneRequest with the map
 * corners and a filter mode read from private shared preferences. Only one request is tracked, and
 * a new call cancels an unfinished earlier one.
 */
package com.prinevia.dangerzone;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneController;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneLocation;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneRequestListener;
import com.prinevia.zlog.ZLog;

public class DangerZoneManager implements DangerZoneController {

    private Context context;
    private DangerZoneRequest task;

    public DangerZoneManager(Context context) {
        log("DangerZoneManager()");
        this.context = context;
    }

    private DangerZoneFilterMode getFilterMode() {
        SharedPreferences configPref = context.getSharedPreferences("dangerzone_pref", Context.MODE_PRIVATE);
        // An unset preference falls back to "paranoid".
        String filterMode = configPref.getString("filter_mode", "paranoid");
        log("getRequestFilterMode(): " + filterMode);
        return DangerZoneFilterMode.fromString(filterMode);
    }

    @Override
    public void getPointsByBounds(DangerZoneLocation southwest, final DangerZoneLocation northeast, DangerZoneRequestListener listener) {
        // Locking on this keeps two callers from both replacing task without cancelling the
        // earlier one.
        synchronized (this) {
            if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
                log("\tcancelling previous request.");
                // Passing true allows the running request thread to be interrupted.
                task.cancel(true);
            }

            task = new DangerZoneRequest(DangerZoneRequestListener.DZ_REQUEST_TYPE.REGION, getFilterMode(), listener);
            task.setCorners(southwest, northeast);
            // An AsyncTask can execute only once, so each call builds a new instance.
            task.execute();

        }
    }

    private static void log(String msg){
        ZLog.i("DangerZoneManager: "+msg);
    }
}
