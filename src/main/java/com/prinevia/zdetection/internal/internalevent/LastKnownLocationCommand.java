package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.prinevia.zdetection.internal.handlers.EventHandler;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

/**
 * Replies with the newest last known location of any provider. Without a location or without the
 * location permission no position is set, only the time.
 */
public class LastKnownLocationCommand implements EventHandler {

    @Override
    public ZipsInternal.zips_event_names forEvent() {
        return ZipsInternal.zips_event_names.EVENT_GET_LAST_KNOWN_LOCATION;
    }

    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent event, String miniTrace) {
        ZLog.i("Running command: Get last known location");
        Location best = null;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            try {
                for (String provider : locationManager.getProviders(true)) {
                    Location location = locationManager.getLastKnownLocation(provider);
                    if (location != null && (best == null || location.getTime() > best.getTime())) {
                        best = location;
                    }
                }
            } catch (SecurityException e) {
                ZLog.w("LastKnownLocation: no location permission");
            }
        }
        ZipsInternal.zCommandGetLastKnownLocation.Builder reply = ZipsInternal.zCommandGetLastKnownLocation.newBuilder()
                .setTimestamp(System.currentTimeMillis());
        if (best != null) {
            reply.setLatitude(best.getLatitude()).setLongitude(best.getLongitude()).setAccuracy(best.getAccuracy());
        }
        Zcloud.notifyZipsCommand(ZipsInternal.zips_command_names.COMMAND_GET_LAST_KNOWN_LOCATION, ZipsInternal.zIPSCommand.newBuilder()
                .setResponseGetLastKnownLocation(reply.build()).build());
    }
}
