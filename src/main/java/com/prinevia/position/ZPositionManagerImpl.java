/*
 * Adapts the Android LocationManager and Geocoder to the package's own position and address types.
 * requestUpdates wraps each ZPositionListener in a platform LocationListener that forwards every
 * callback. The listeners map records that pairing so removeUpdates can later unregister the exact
 * wrapper. Failed platform calls are caught and turned into null, an empty address, false or no
 * callback rather than thrown.
 */
package com.prinevia.position;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.prinevia.zlog.ZLog;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ZPositionManagerImpl extends ZPositionManager {
    private static final String TAG = "ZPositionManagerImpl";

    /**
     * Obtained once from the context in the constructor and used by every platform call here.
     */
    private LocationManager service;
    /**
     * Maps each caller listener to the wrapper registered with the platform; only requestUpdates
     * adds entries and only removeUpdates takes them out.
     */
    private HashMap<ZPositionListener, LocationListener> listeners;

    public ZPositionManagerImpl(Context context) {
        super();
        listeners = new HashMap<ZPositionListener, LocationListener>();
        service = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private static void info(String message, Object... arguments) {
        ZLog.i(TAG + ": " + message, arguments);
    }

    @Override
    public String getBestProvider() {
        // An empty Criteria sets no requirements, and true limits the choice to enabled providers;
        // the result can be null when none is enabled.
        Criteria criteria = new Criteria();
        String provider = service.getBestProvider(criteria, true);
        return provider;
    }

    @Override
    public ZPosition getLastKnownPosition(String provider) {
        String info = "getLastKnownPosition(" + provider + ")";
        try {
            // Any exception, such as a missing location permission, ends in null, the same as when
            // the provider has no cached fix.
            Location location = service.getLastKnownLocation(provider);
            if (location == null) {
                return null;
            }
            info = "\tLat: " + location.getLatitude() + " Long: " + location.getLongitude();
            // The cached fix keeps its own timestamp, unlike positions from single updates.
            return new ZPosition(location.getLatitude(), location.getLongitude(), location.getTime());
        } catch (Exception ex) {
            info = "\tException: " + ex;
        }
        return null;
    }

    @Override
    public List<String> getProviders() {
        // Only enabled providers are listed.
        return service.getProviders(true);
    }

    @Override
    public ZAddress getZAddress(Context context, ZPosition position) {
        Geocoder geocoder = new Geocoder(context);
        try {
            // Asks for at most one match and uses the first; its name fields can be null when the
            // geocoder lacks them.
            List<Address> addresses = geocoder.getFromLocation(position.getLatitude(), position.getLongitude(), 1);
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                String country = address.getCountryName();
                String state = address.getAdminArea();
                String city = address.getLocality();
                return new ZAddress(country, state, city);
            }
        } catch (Exception ex) {
            String info = "\tException getting address: " + ex;
        }
        // No match and a lookup failure both produce an address with empty fields.
        return new ZAddress();
    }

    @Override
    public void removeUpdates(ZPositionListener listener) {
        // Removing before unregistering means a second call for the same listener finds no entry
        // and does nothing.
        LocationListener locationListener = listeners.remove(listener);
        if (locationListener != null) {
            service.removeUpdates(locationListener);
        }
    }

    @Override
    public void requestSingleUpdate(final ZPositionListener listener) {
        // This wrapper is not put into listeners, so removeUpdates cannot cancel it; the platform
        // drops it after delivering one fix.
        LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Built without a time, so single-update positions report -1 from getTime.
                ZPosition position = new ZPosition(location.getLatitude(), location.getLongitude());
                listener.onPositionChanged(position);
            }

            @Override
            public void onProviderDisabled(String provider) {
                listener.onProviderDisabled(provider);
            }

            @Override
            public void onProviderEnabled(String provider) {
                listener.onProviderEnabled(provider);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                listener.onStatusChanged(provider, status, extras);
            }
        };
        try {
            // A null looper delivers callbacks on the calling thread's looper; if the request
            // throws, the caller gets neither a callback nor an error.
            service.requestSingleUpdate(new Criteria(), locationListener, null);
        } catch (Exception ex) {
            String info = "\tException: " + ex;
        }
    }

    @Override
    public boolean requestUpdates(final ZPositionListener listener, long minTime, float minDistance) {
        // Uses the same enabled-provider choice as getBestProvider; a null or empty result skips
        // registration and returns false.
        String provider = getBestProvider();
        if (!TextUtils.isEmpty(provider)) {
            try {
                LocationListener locationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        ZPosition position = new ZPosition(location.getLatitude(), location.getLongitude(), location.getTime());
                        listener.onPositionChanged(position);
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                        listener.onProviderDisabled(provider);
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                        listener.onProviderEnabled(provider);
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                        listener.onStatusChanged(provider, status, extras);
                    }
                };

                // The interval and distance come from the caller.
                service.requestLocationUpdates(provider, minTime, minDistance, locationListener, null);
                // The entry is stored only after the request succeeds. Registering the same
                // listener again replaces its entry and unregisters the earlier wrapper.
                LocationListener previous = listeners.put(listener, locationListener);
                if (previous != null) {
                    service.removeUpdates(previous);
                }
                return true;
            } catch (Exception ex) {
                String info = "\tException " + ex;
            }
        }
        // Reached when no provider is enabled or the platform request threw; the map is left
        // unchanged in both cases.
        return false;
    }
}
