/*
 * Draws danger zone items on a Google map through the maps-utils cluster renderer. A single item
 * gets its own pin icon. A group of two or more gets a bitmap made from an inflated layout,
 * showing the item count on a danger or normal cluster pin. One inflated view is reused for every
 * cluster, so its icon and count are set immediately before it is drawn into the bitmap.
 */
package com.prinevia.zips.ui.dangerzone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import gov.nyc.zips.R;

/**
 * Renders danger zone items in the google maps view.
 */
class DangerZoneClusterRenderer extends DefaultClusterRenderer<DangerZoneItem> {

    private final View clusterView;
    private final ImageView iconView;
    private final TextView countText;

    DangerZoneClusterRenderer(AppCompatActivity activity, GoogleMap map, ClusterManager<DangerZoneItem> clusterManager) {
        super(activity, map, clusterManager);

        // Inflated without a parent, so it is never attached to a window and must be measured and
        // laid out by hand before drawing.
        clusterView = activity.getLayoutInflater().inflate(R.layout.dangerzone_cluster, null);
        iconView = (ImageView)clusterView.findViewById(R.id.image);
        countText = (TextView)clusterView.findViewById(R.id.amu_text);
    }

    /**
     * Converts the cluster layout into a bitmap that will be used as the map marker.
     * @return The bitmap with the marker and count.
     */
    private Bitmap createClusterBitmap() {
        // UNSPECIFIED with size 0 lets the layout take its natural size in both directions.
        int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        clusterView.measure(measureSpec, measureSpec);

        int width = clusterView.getMeasuredWidth();
        int height = clusterView.getMeasuredHeight();

        // Assigns the measured bounds, which draw then uses for the view and its children.
        clusterView.layout(0, 0, width, height);

        // An ARGB_8888 bitmap cleared to transparent keeps the area around the pin see-through on
        // the map.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(bitmap);
        clusterView.draw(canvas);
        return bitmap;
    }

    @Override
    protected void onBeforeClusterItemRendered(DangerZoneItem item, MarkerOptions markerOptions) {
        markerOptions.icon(BitmapDescriptorFactory.fromResource(item.getPinIcon()));
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<DangerZoneItem> cluster, MarkerOptions markerOptions) {
        boolean isDangerous = false;

        // Stops at the first dangerous point; one dangerous item is enough to give the whole
        // cluster the danger pin.
        for (DangerZoneItem item : cluster.getItems()) {
            if (item.getPoint().isDangerous()) {
                isDangerous = true;
                break;
            }
        }

        iconView.setImageResource(isDangerous ? R.drawable.ic_dz_pin_cluster_danger : R.drawable.ic_dz_pin_cluster_normal);
        countText.setText(String.valueOf(cluster.getSize()));
        // Must follow the two setters above, because the shared view is drawn with whatever they
        // last set.
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(createClusterBitmap()));
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster<DangerZoneItem> cluster) {
        // A cluster of 2 or more is drawn as a cluster; a cluster of 1 is drawn as its item's own
        // pin through onBeforeClusterItemRendered.
        return cluster.getSize() > 1;
    }
}
