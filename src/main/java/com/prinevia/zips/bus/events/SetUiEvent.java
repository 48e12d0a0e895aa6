/*
 * Names a UI page as a shared constant object, with a mutable map of extras attached to it. During
 * class initialization, each constant built with a fragment class registers itself in a static
 * class-to-page map. forClass uses that map to turn a fragment class back into its page; constants
 * built with null are reachable only through their field. Because the pages are singletons, extras
 * set through putExtra stay on the shared object until they are overwritten or cleared. Alias
 * fields point at the same objects as the originals.
 */
package com.prinevia.zips.bus.events;

import com.prinevia.zips.ui.SiteInsightSettingsFragment;
import com.prinevia.zips.ui.VpnToggleFragment;
import com.prinevia.zips.ui.SplashFragment;
import com.prinevia.zips.ui.DeviceDetailFragment;
import com.prinevia.zips.ui.NetworkDetailFragment;
import com.prinevia.zips.ui.ThreatDetailFragment;
import com.prinevia.zips.ui.ThreatListFragment;
import com.prinevia.zips.ui.ThreatListFragment2;
import com.prinevia.zips.ui.activation.ActivationFragment;
import com.prinevia.zips.ui.dashboard.DashboardFragment;
import com.prinevia.zips.ui.eula.EulaFragment;
import com.prinevia.zips.ui.apps.ManualScanFragment;
import com.prinevia.zips.ui.apps.AppsDetailFragment;
import com.prinevia.zips.ui.status.SubscriptionFragment;
import com.prinevia.zips.ui.menu.AboutFragment;
import com.prinevia.zips.ui.dangerzone.DangerZoneMapFragment;
import com.prinevia.zips.ui.apprisk.AppRiskFragment;
import com.prinevia.zips.ui.apprisk.AppRiskDetailFragment;
import com.prinevia.zips.ui.activitymonitor.ActivityMonitorTabsFragment;
import com.prinevia.zips.ui.activitymonitor.ActivityMonitorDetailsFragment;

import java.util.HashMap;

/**
 * Identifies a UI page to show, with optional extras.
 */
public class SetUiEvent {

    private String name;
    private HashMap<String, Object> extras;

    /**
     * Declared with no initializer and ahead of the constants. This lets the constructor create
     * the map on first use during static initialization. An initializer placed after the constants
     * would replace the already filled map with an empty one.
     */
    private static HashMap<Class, SetUiEvent> pagesByClass;

    private SetUiEvent(String name, Class targetFragment) {
        this.name = name;

        if(targetFragment != null) {
            // put overwrites by key, so if two constants named the same fragment class, the later
            // one would win.
            if (pagesByClass == null) pagesByClass = new HashMap<>();
            pagesByClass.put(targetFragment, this);
        }
    }

    /**
     * Returns null for a class no constant was built with. For example,
     * forClass(DashboardFragment.class) gives DASHBOARD, while no fragment class leads back to
     * TUTORIAL.
     */
    public static SetUiEvent forClass(Class clazz){
        if(pagesByClass.containsKey(clazz)) return pagesByClass.get(clazz);
        return null;
    }

    public static final SetUiEvent ACTIVATION = new SetUiEvent("ACTIVATION", ActivationFragment.class);
    public static final SetUiEvent SPLASH = new SetUiEvent("SPLASH", SplashFragment.class);
    public static final SetUiEvent EULA = new SetUiEvent("EULA", EulaFragment.class);
    public static final SetUiEvent DASHBOARD = new SetUiEvent("DASHBOARD", DashboardFragment.class);
    /**
     * DISCONNECT_WIFI, SUBSCRIPTION_ERROR, SUBSCRIPTION_ENDED, TUTORIAL, SUBSCRIPTION_PURCHASE and
     * DASHBOARD_BASIC pass no fragment class and are therefore absent from pagesByClass.
     */
    public static final SetUiEvent DISCONNECT_WIFI = new SetUiEvent("DISCONNECT_WIFI", null);
    public static final SetUiEvent SUBSCRIPTION_ERROR = new SetUiEvent("SUBSCRIPTION_ERROR", null);
    public static final SetUiEvent SUBSCRIPTION_ENDED = new SetUiEvent("SUBSCRIPTION_ENDED", null);
    public static final SetUiEvent MANUAL_SCAN = new SetUiEvent("MANUAL_SCAN", ManualScanFragment.class);
    public static final SetUiEvent TUTORIAL = new SetUiEvent("TUTORIAL", null);
    public static final SetUiEvent SITE_INSIGHT = new SetUiEvent("SITE_INSIGHT", SiteInsightSettingsFragment.class);
    public static final SetUiEvent VPN_TOGGLE = new SetUiEvent("VPN_TOGGLE", VpnToggleFragment.class);
    public static final SetUiEvent SUBSCRIPTION = new SetUiEvent("SUBSCRIPTION", SubscriptionFragment.class);
    public static final SetUiEvent SUBSCRIPTION_PURCHASE = new SetUiEvent("SUBSCRIPTION_PURCHASE", null);
    public static final SetUiEvent DASHBOARD_BASIC = new SetUiEvent("DASHBOARD_BASIC", null);

    /**
     * Names the state machine in ZipsApp uses for the pages above.
     */
    public static final SetUiEvent LOADING = SPLASH;
    /**
     * Each alias is the same object as its original, so LOGIN == ACTIVATION holds, and extras put
     * through one name are seen through the other.
     */
    public static final SetUiEvent LOGIN = ACTIVATION;
    public static final SetUiEvent WIFI_DISCONNECT = DISCONNECT_WIFI;
    public static final SetUiEvent SUBSCRIPTION_EXPIRED = SUBSCRIPTION_ENDED;

    public static final SetUiEvent ABOUT = new SetUiEvent("ABOUT", AboutFragment.class);
    public static final SetUiEvent DANGER_ZONE = new SetUiEvent("DANGER_ZONE", DangerZoneMapFragment.class);

    public static final SetUiEvent NETWORK_DETAIL = new SetUiEvent("NETWORK_DETAIL", NetworkDetailFragment.class);
    public static final SetUiEvent APP_DETAIL = new SetUiEvent("APP_DETAIL", AppsDetailFragment.class);
    public static final SetUiEvent DEVICE_DETAIL = new SetUiEvent("DEVICE_DETAIL", DeviceDetailFragment.class);
    public static final SetUiEvent APP_LOOKUP = new SetUiEvent("APP_LOOKUP", AppRiskFragment.class);

    public static final SetUiEvent ACTIVE_THREAT_LIST = new SetUiEvent("ACTIVE_THREAT_LIST", ThreatListFragment.class);
    public static final SetUiEvent FULL_THREAT_LIST = new SetUiEvent("FULL_THREAT_LIST", ThreatListFragment2.class);
    public static final SetUiEvent THREAT_DETAIL = new SetUiEvent("THREAT_DETAIL", ThreatDetailFragment.class);

    public static final SetUiEvent APP_PRIVACY_DETAIL = new SetUiEvent("APP_PRIVACY_DETAIL", AppRiskDetailFragment.class);

    public static final SetUiEvent ACTIVITY_MONITOR = new SetUiEvent("ACTIVITY_MONITOR", ActivityMonitorTabsFragment.class);
    public static final SetUiEvent ACTIVITY_MONITOR_DETAIL = new SetUiEvent("ACTIVITY_MONITOR_DETAIL", ActivityMonitorDetailsFragment.class);

    /**
     * Creates the map on first use and returns this so calls can be chained. Calling it on a
     * constant changes that shared constant for every holder of it.
     */
    public SetUiEvent putExtra(String key, Object object) {
        if (extras == null) {
            extras = new HashMap<>();
        }

        extras.put(key, object);
        return this;
    }

    /**
     * Returns null both for a missing key and for a key stored with a null value, so callers
     * cannot tell the two apart.
     */
    public Object getExtra(String key) {
        if (extras != null && extras.containsKey(key)) {
            return extras.get(key);
        }

        return null;
    }
    
    /**
     * Empties the map but keeps the instance; a page that never had extras is left untouched.
     */
    public void clearExtras() {
        if (extras != null) {
            extras.clear();
        }
    }
    
    @Override
    public String toString() {
        // Produces SetUIEvent: followed by the name, for example SetUIEvent: SITE_INSIGHT, which
        // ZipsIntent compares against an intent extra.
        return "SetUIEvent: " + name;
    }

}
