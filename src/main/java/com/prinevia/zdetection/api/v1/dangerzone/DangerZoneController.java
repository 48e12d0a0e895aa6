package com.prinevia.zdetection.api.v1.dangerzone;

/**
 * Fetches danger zone points from the cloud.
 */
public interface DangerZoneController {

    /**
     * Requests the dangerous points inside the box given by its south-west and north-east corners;
     * the listener gets them on the main thread.
     */
    void getPointsByBounds(DangerZoneLocation southwest, DangerZoneLocation northeast, DangerZoneRequestListener listener);
}
