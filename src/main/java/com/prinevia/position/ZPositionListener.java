package com.prinevia.position;

import android.os.Bundle;

/**
 * Receives position updates and provider changes from a ZPositionManager.
 */
public interface ZPositionListener {

    void onPositionChanged(ZPosition position);

    void onProviderDisabled(String provider);

    void onProviderEnabled(String provider);

    void onStatusChanged(String provider, int status, Bundle extras);
}
