/*
 * Wraps a DangerZonePoint so the clustering library can place it on the map. Its position comes
 * from the point's latitude and longitude, its title and snippet are empty, and its pin icon
 * depends on whether the point is dangerous. The other getters pass point data through for the map
 * fragment.
 */
package com.prinevia.zips.ui.dangerzone;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZonePoint;

import gov.nyc.zips.R;

public class DangerZoneItem implements ClusterItem {
    private DangerZonePoint point;

    DangerZoneItem(DangerZonePoint point) {
        this.point = point;
    }

    @Override
    public LatLng getPosition() {
        return new LatLng(point.getLat(), point.getLng());
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public String getSnippet() {
        return "";
    }

    public String getId() {
        return point.getId();
    }

    int getPinIcon(){
        if (point.isDangerous()) {
            return R.drawable.ic_dz_pin_danger;
        } else {
            return R.drawable.ic_dz_pin_normal;
        }
    }

    public DangerZonePoint getPoint() {
        return point;
    }

    public String getSsid() {
        return point.getSsid();
    }
}
