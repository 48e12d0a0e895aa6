package com.prinevia.zdetection.api.v1.dangerzone;

import java.util.List;

/**
 * Result of a danger zone request.
 */
public interface DangerZoneRequestListener {

    /**
     * What a request asks for: the points in a map region, the current access point or the points
     * near a position.
     */
    enum DZ_REQUEST_TYPE {
        REGION,
        CURRENT,
        NEAR
    }

    void onRequestComplete(DZ_REQUEST_TYPE type, List<DangerZonePoint> points);

    void onRequestError(DZ_REQUEST_TYPE type);
}
