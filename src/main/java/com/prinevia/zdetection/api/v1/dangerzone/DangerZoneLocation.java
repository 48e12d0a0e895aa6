package com.prinevia.zdetection.api.v1.dangerzone;

import com.prinevia.position.ZPosition;

/**
 * A corner of a danger zone map region, in degrees.
 */
public class DangerZoneLocation extends ZPosition {

    public DangerZoneLocation(double latitude, double longitude) {
        super(latitude, longitude);
    }
}
