package com.prinevia.position;

import android.content.Context;

import java.util.List;

/**
 * Device position: last known fixes, single and repeated updates, and reverse geocoding.
 */
public abstract class ZPositionManager {

    public abstract String getBestProvider();

    public abstract ZPosition getLastKnownPosition(String provider);

    public abstract List<String> getProviders();

    public abstract ZAddress getZAddress(Context context, ZPosition position);

    public abstract void removeUpdates(ZPositionListener listener);

    public abstract void requestSingleUpdate(ZPositionListener listener);

    public abstract boolean requestUpdates(ZPositionListener listener, long minTime, float minDistance);
}
