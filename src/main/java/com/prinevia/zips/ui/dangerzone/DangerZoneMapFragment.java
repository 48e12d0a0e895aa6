/*
 * Shows danger-zone Wi-Fi points on a Google map and loads points for the visible area whenever
 * the camera stops outside the region last fetched. onStart creates the detail and loading
 * overlays and may ask for location permission. onResume requests the map, and onMapReady picks a
 * start position and calls initializeMap, which registers listeners and the cluster manager once
 * per start. onCameraIdle saves the view and decides whether to fetch, and the request listener
 * then replaces all cluster items. Tapping a cluster zooms in or, at maximum zoom, splits it into
 * plain markers, and tapping a point opens the detail overlay. onStop resets the state so the next
 * start sets everything up again.
 */
package com.prinevia.zips.ui.dangerzone;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.prinevia.position.ZPosition;
import com.prinevia.position.ZPositionListener;
import com.prinevia.position.ZPositionManager;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneLocation;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZonePoint;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneRequestListener;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ZPermissionChecker;
import com.prinevia.zdetection.utils.ZPermissionResultIF;
import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.base.BackPressHandler;
import com.prinevia.zips.base.TitleProvider;
import com.prinevia.zlog.ZLog;

import gov.nyc.zips.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DangerZoneMapFragment extends SupportMapFragment implements OnMapReadyCallback,
        TitleProvider, BackPressHandler, GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener,
        ClusterManager.OnClusterClickListener<DangerZoneItem>, ClusterManager.OnClusterItemClickListener<DangerZoneItem>, ZPositionListener {
    private GoogleMap map;

    private DangerZoneDetailOverlay detailOverlay;
    private DangerZoneLoadingOverlay loadingOverlay;
    private ClusterManager<DangerZoneItem> clusterManager;

    /**
     * Region whose bounds were last sent for points; null means nothing is cached and the next
     * idle camera must fetch. It is reset by initializeMap, by a failed request and by onStop.
     */
    private VisibleRegion visibleRegion;
    /**
     * Both maps hold only the markers that addMarker places for points split out of a max-zoom
     * cluster; cluster-manager markers are not in them, which is how onMarkerClick tells the two
     * kinds apart.
     */
    private Map<String, Marker> markersById = new HashMap<>();
    private Map<Marker, DangerZoneItem> itemsByMarker = new HashMap<>();

    private final DangerZoneRequestListener requestListener = new DangerZoneRequestListener() {
        @Override
        public void onRequestComplete(DZ_REQUEST_TYPE type, List<DangerZonePoint> points) {
            logDebug("onRequestComplete: type=" + type + " size=" + points.size());
            // The result replaces everything: split-out markers, all map overlays and cluster
            // items are cleared before the new points are added, then the loading overlay is
            // hidden and clustering is recomputed.
            itemsByMarker.clear();
            map.clear();
            markersById.clear();
            clusterManager.clearItems();
            for (DangerZonePoint point : points) {
                clusterManager.addItem( new DangerZoneItem(point));
            }
            loadingOverlay.hide();
            clusterManager.cluster();
        }

        @Override
        public void onRequestError(DZ_REQUEST_TYPE type) {
            logDebug("onRequestError: type=" + type);
            loadingOverlay.hide();
            // Dropping the cached region makes the next idle camera fetch again, even when the
            // view has not left the old area.
            visibleRegion=null;
        }
    };

    private boolean initialized = false;

    /**
     * The listener and cluster-manager setup runs only while initialized is false, which onStop
     * resets; the marker reset and camera move run on every call.
     */
    private void initializeMap(LatLng location, float zoom) {

        if (!initialized) {
            initialized = true;
            map.setOnCameraIdleListener(this);
            map.setOnMarkerClickListener(this);
            // The my-location layer and button follow the current permission, and button clicks go
            // to myLocationListener instead of the map's default handling.
            map.setMyLocationEnabled(hasLocationPermission());
            if (hasLocationPermission()) {
                map.getUiSettings().setMyLocationButtonEnabled(true);
                map.getUiSettings().setMapToolbarEnabled(false);
                map.setOnMyLocationButtonClickListener(myLocationListener);
            } else {
                map.getUiSettings().setMyLocationButtonEnabled(false);
                map.setOnMyLocationButtonClickListener(null);
            }

            clusterManager = new ClusterManager<>(getContext(), map);
            clusterManager.setOnClusterItemClickListener(this);
            clusterManager.setOnClusterClickListener(this);
            clusterManager.setRenderer(new DangerZoneClusterRenderer((AppCompatActivity) getActivity(), map, clusterManager));

        }
        // A zero latitude or longitude counts as missing, which covers the 0,0 that onMapReady
        // falls back to when nothing was saved; the replacement coordinates come from string
        // resources.
        if (location == null || location.longitude == 0 || location.latitude == 0) {
            location = new LatLng(Float.valueOf(getString(R.string.default_latitude)),
                    Float.valueOf(getString(R.string.default_longitude)));
        }
        itemsByMarker.clear();
        markersById.clear();
        map.clear(); // Remove old markers
        clusterManager.clearItems();
        // Clearing visibleRegion makes the camera-idle event that follows moveCamera fetch points.
        visibleRegion = null;

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, zoom));
    }

    /**
     * Each marker is indexed both by item id and by marker, so a later click on it can find its
     * item.
     */
    private void addMarker(DangerZoneItem item) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(item.getPosition());
        markerOptions.title(item.getSsid());
        markerOptions.icon(BitmapDescriptorFactory.fromResource(item.getPinIcon()));
        Marker marker = map.addMarker(markerOptions);
        markersById.put(item.getId(), marker);
        itemsByMarker.put(marker,item);
    }

    private void zoomToCluster(Cluster<DangerZoneItem> cluster) {
        LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
        for (ClusterItem markerItem: cluster.getItems()) {
            boundsBuilder.include(markerItem.getPosition());
        }
        LatLngBounds bounds = boundsBuilder.build();
        try {
            // Uses 50 px of padding around the cluster's bounds; newLatLngBounds throws if the map
            // has no size yet, and any exception here is dropped, leaving the camera where it was.
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds,50));
        } catch (Exception e) {
            // ignored
        }

    }

    @Override public CharSequence getTitle(Context context) {
        return context.getString(R.string.danger_zone);
    }

    private void logDebug(String message) {
        ZLog.i( "DangerZoneFragment: " + message);
    }

    /**
     * The camera centres on the spot 300 px below the point on screen, so the point ends up 300 px
     * above the centre, clear of the lower part where the detail overlay slides in.
     */
    private void moveCameraToPoint2(DangerZoneItem item) {
        final Projection projection = map.getProjection();
        LatLng latLng = item.getPosition();
        Point screenPosition = projection.toScreenLocation(new LatLng(latLng.latitude, latLng.longitude));
        screenPosition.set(screenPosition.x, screenPosition.y + 300);
        LatLng shiftedLatLng = projection.fromScreenLocation(screenPosition);
        map.animateCamera(CameraUpdateFactory.newLatLng(shiftedLatLng));
    }

    /**
     * Zoom is stored only when it is positive, so a zero zoom keeps the previously saved value,
     * while latitude and longitude are written on every call.
     */
    public void savePosition(Context context, float latitude, float longitude, float zoom) {
        SharedPreferences preferences = context.getSharedPreferences("danger_zone", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        if (zoom > 0) {
            editor.putFloat("zoom", zoom);
        }
        editor.putFloat("latitude", latitude);
        editor.putFloat("longitude", longitude);
        editor.apply();
    }

    public void saveBounds(Context context, LatLngBounds bounds, float zoom) {
        savePosition(context, (float) bounds.getCenter().latitude,
                (float) bounds.getCenter().longitude, zoom);
    }

    /**
     * Either fine or coarse location counts as having permission.
     */
    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public boolean onClusterItemClick(DangerZoneItem item) {
        if (item != null) {
            moveCameraToPoint2(item);
            detailOverlay.setPoint(item.getPoint());
            detailOverlay.show();
            // Return true to consume this event. (we want to ignore the info window)
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onClusterClick(Cluster<DangerZoneItem> cluster) {
        // At maximum zoom, a cluster of several points cannot be split by zooming, so its items
        // move out of the cluster manager into plain markers; any other cluster tap zooms to fit
        // the cluster's points.
        if (map.getCameraPosition().zoom == map.getMaxZoomLevel() && cluster.getSize() > 1) {
            for (DangerZoneItem item:cluster.getItems()) {
                clusterManager.removeItem(item);
                addMarker(item);
            }
            clusterManager.cluster();
        } else {
            zoomToCluster(cluster);
        }
        // Return true to consume this event. (we want to ignore the info window)
        return true;
    }

    // BackPressHandler interface methods
    @Override
    public boolean handleBackPressed() {
        // Back closes the detail overlay if it is open; otherwise returning false leaves the back
        // press to the caller.
        if (detailOverlay.isShown()) {
            detailOverlay.hide();
            return true;
        }
        return false;
    }

    // GoogleMap.OnCameraIdleListener interface methods
    @Override
    public void onCameraIdle() {
        // A fetch is skipped only when both the north-east and south-west corners of the new view
        // lie inside the cached region; e.g. zooming in within the last fetched area just
        // re-clusters, while panning out of it stores the new region and fetches.
        LatLngBounds oldBounds = this.visibleRegion != null ? this.visibleRegion.latLngBounds : null;
        LatLngBounds newBounds = map.getProjection().getVisibleRegion().latLngBounds;
        saveBounds(getContext(), newBounds, map.getCameraPosition().zoom);

        boolean loadData = true;
        if (this.visibleRegion != null) {
            if (this.visibleRegion.latLngBounds.contains(newBounds.northeast)
                    && this.visibleRegion.latLngBounds.contains(newBounds.southwest)) {
                loadData = false;
            } else {
                this.visibleRegion = map.getProjection().getVisibleRegion();
            }
        } else {
            this.visibleRegion = map.getProjection().getVisibleRegion();
        }

        if (loadData) {
            // The loading overlay appears on the first fetch, or when the north-east corner has
            // moved more than 1000 as measured by ZPosition.distanceTo; smaller moves fetch
            // without it.
            if ( oldBounds == null || new ZPosition(oldBounds.northeast.latitude, oldBounds.northeast.longitude).distanceTo(new ZPosition(newBounds.northeast.latitude, newBounds.northeast.longitude)) > 1000) {
                loadingOverlay.show();
            }
            // This is the region just stored, whose bounds match newBounds.
            LatLngBounds bounds = this.visibleRegion.latLngBounds;

            try {
                ZipsApp.getInstance().getDangerZoneController().getPointsByBounds(new DangerZoneLocation(
                        bounds.northeast.latitude, bounds.northeast.longitude),
                        new DangerZoneLocation(bounds.southwest.latitude,
                                bounds.southwest.longitude), requestListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // No fetch is needed, but clusters are recomputed for the new zoom level.
            clusterManager.cluster();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    /**
     * The start position is the last known fix from the best provider, and otherwise the saved
     * latitude and longitude (0,0 if none, which initializeMap replaces with the default). A
     * single update is also requested, and onPositionChanged animates to it. Zoom is the saved
     * value, or five below the map's maximum.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        SharedPreferences preferences = getContext().getSharedPreferences("danger_zone", Context.MODE_PRIVATE);
        LatLng location = null;
        if (hasLocationPermission()) {
            ZPositionManager zPositionManager = ZDetectionInternal.getZPositionManager(getContext());
            String provider = zPositionManager.getBestProvider();
            try {
                ZPosition position = zPositionManager.getLastKnownPosition(provider);
                if (position != null) {
                    location = new LatLng(position.getLatitude(), position.getLongitude());
                }
                zPositionManager.requestSingleUpdate(this);
            } catch (Exception e) {
                // ignored
            }
        }
        if (location == null) {
            float latitude = preferences.getFloat("latitude", 0);
            float longitude = preferences.getFloat("longitude", 0);
            location = new LatLng(latitude,longitude);
        }
        float maxZoom = preferences.getFloat("zoom", map.getMaxZoomLevel() - 5);
        initializeMap(location, maxZoom);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Only directly added markers are in markersById; any other marker belongs to the cluster
        // manager, which handles the click.
        if (markersById.containsValue(marker)) {
            DangerZoneItem item = itemsByMarker.get(marker);
            moveCameraToPoint2(item);
            detailOverlay.setPoint(item.getPoint());
            detailOverlay.show();
            // Return true to consume this event.
            return true;
        } else {
            return clusterManager.onMarkerClick(marker);
        }
    }

    @Override
    public void onPositionChanged(ZPosition position) {
        // Zooms to four below the maximum, one level closer than the default start zoom.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(position.getLatitude(),position.getLongitude()),
                map.getMaxZoomLevel() - 4));
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requesting the map on every resume calls onMapReady again, which re-centres the map and,
        // after an onStop, reruns the one-time setup.
        getMapAsync(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The overlays are created again on each start and attach to the fragment's root view.
        detailOverlay = new DangerZoneDetailOverlay((AppCompatActivity)getActivity(),(ViewGroup)getView());
        loadingOverlay = new DangerZoneLoadingOverlay((AppCompatActivity)getActivity(),(ViewGroup)getView());

        ZPermissionChecker checker = new ZPermissionChecker(getContext(), false);
        ArrayList<String> permissions = checker.getPermissionsFromManifest();
        // Permission is requested only if the manifest declares a location permission and neither
        // one is granted; only fine location is asked for.
        if ((permissions.contains(Manifest.permission.ACCESS_FINE_LOCATION) ||
                permissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) && !hasLocationPermission()) {

            checker.setAlwaysShowJustification(true);
            ArrayList<String> locationPermissions = new ArrayList<>();
            locationPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            checker.checkPermissions(new ZPermissionResultIF() {
                @Override
                public Intent getJustificationIntent() {
                    return ZipsApp.getInstance().getJustificationIntent();
                }

                @Override
                public void onPermissionResult(List<String> granted, List<String> denied, List<String> undetermined) {
                    // The map is requested again so onMapReady can use the new permission for the
                    // start position; when the fragment is not resumed this is skipped, since
                    // onResume requests the map anyway.
                    if (isResumed()) {
                        getMapAsync(DangerZoneMapFragment.this);
                    }
                }
            }, locationPermissions);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing these makes the next onMapReady run the one-time setup again with a new cluster
        // manager, and forces a fresh fetch.
        initialized = false;
        visibleRegion = null;
    }

    private final GoogleMap.OnMyLocationButtonClickListener myLocationListener = new GoogleMap.OnMyLocationButtonClickListener() {
        // Moves at once to the last known fix if there is one, then asks for one update that
        // onPositionChanged animates to; returning true stops the map's own my-location camera
        // move.
        @Override public boolean onMyLocationButtonClick() {
            logDebug("onMyLocationButtonClick()");
            ZPositionManager zPositionManager = ZDetectionInternal.getZPositionManager(getContext());
            String provider = zPositionManager.getBestProvider();
            logDebug("\tprovider:" + provider);
            try {
                ZPosition position = zPositionManager.getLastKnownPosition(provider);
                if (position != null) {
                    onPositionChanged(position);
                }
                zPositionManager.requestSingleUpdate(DangerZoneMapFragment.this);
            } catch (Exception e) {
                logDebug("\tException:" + e);
            }
            return true;
        }
    };

}
