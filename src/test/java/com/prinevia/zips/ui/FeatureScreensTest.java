package com.prinevia.zips.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.prinevia.zips.Console;
import com.prinevia.zcloud.common.Zcloud;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.service.ZPermissionCheckActivity;
import com.prinevia.zdetection.service.ZVpnService;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.ZipsActivity;
import com.prinevia.zips.bus.BusHelper;
import com.prinevia.zips.bus.events.MenuItemSelectedEvent;
import com.prinevia.zips.bus.events.SetUiEvent;
import com.prinevia.zips.ui.activitymonitor.ActivityMonitorTabsFragment;
import com.prinevia.zips.ui.dangerzone.DangerZoneMapFragment;
import com.prinevia.zips.ui.menu.RadarFragment;
import com.prinevia.zips.ui.VpnToggleFragment;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import gov.nyc.zips.R;

/**
 * Feature screens opened from ZipsActivity's navigation (SetUiEvent) and menu (MenuItemSelectedEvent), with
 * threats reported to the engine the way the native engine reports them (Zcloud.runnerEvent).
 */
@RunWith(RobolectricTestRunner.class)
public class FeatureScreensTest {

    /** The bus is one for the process: the screens these tests leave on it are not replayed in later tests. */
    @After
    public void clearStickyEvents() {
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Test
    public void activityMonitorCountsStoredThreatsAndABoxOpensTheirList() throws Exception {
        ZipsActivity activity = Robolectric.buildActivity(ZipsActivity.class).setup().get();
        Screens.idle(); // the first screen is up before the test navigates
        Console.reportAttack(ThreatType.ARP_MITM);
        Console.reportAttack(ThreatType.SSL_STRIP);
        BusHelper.postSticky(SetUiEvent.ACTIVITY_MONITOR);
        Screens.idle();
        assertTrue(String.valueOf(activity.getCurrentFragment()), activity.getCurrentFragment() instanceof ActivityMonitorTabsFragment);
        View page = activity.findViewById(R.id.pager);
        // the 7- and 30-day pages: threats found and checks run for device, networks and apps
        assertEquals(Arrays.asList("Device", "0", "0", "Networks", "2", "0", "Apps", "0", "0",
                "Device", "0", "0", "Networks", "2", "0", "Apps", "0", "0"), Screens.texts(page));
        page.findViewById(R.id.network_box).performClick();
        Screens.idle();
        assertTrue(activity.getCurrentFragment() instanceof ThreatListFragment2);
        List<String> list = Screens.texts(activity.findViewById(R.id.main_container));
        assertTrue(list.toString(), list.containsAll(Arrays.asList("Network threats", "SSL STRIP", "ARP MITM")));
    }

    @Test
    public void networkMonitorShowsTheNetworkThreats() throws Exception {
        ZipsActivity activity = Robolectric.buildActivity(ZipsActivity.class).setup().get();
        Screens.idle(); // the first screen is up before the test navigates
        Console.reportAttack(ThreatType.ARP_MITM);
        BusHelper.postSticky(MenuItemSelectedEvent.create(MenuItemSelectedEvent.Item.NETWORK_MONITOR));
        Screens.idle();
        assertTrue(activity.getCurrentFragment() instanceof RadarFragment);
        assertTrue(Screens.texts(activity.findViewById(R.id.radar_detail_container)).contains("ARP MITM"));
    }

    @Test
    public void vpnToggleStopsAndStartsTheTunnel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ZipsActivity activity = Robolectric.buildActivity(ZipsActivity.class).setup().get();
        Screens.idle(); // the first screen is up before the test navigates
        Console.reportAttack(ThreatType.UNSECURED_WIFI_NETWORK);
        BusHelper.postSticky(SetUiEvent.VPN_TOGGLE);
        Screens.idle();
        assertTrue(activity.getCurrentFragment() instanceof VpnToggleFragment);
        View button = activity.findViewById(R.id.vpn_button);
        TextView state = activity.findViewById(R.id.vpn_state_text);
        assertEquals("Enabled", state.getText().toString());
        button.performClick();
        Screens.idle();
        assertEquals("VPN is off", state.getText().toString());
        assertFalse(ZipsStatistics.getBooleanStat("USER_VPN_TUNNEL_STATE", true));
        // on an unsecured Wi-Fi, turning it on asks for the VPN permission to start the tunnel; ZVpnService
        // itself can't run here (VpnService.Builder.addAddress needs InetAddress.parseNumericAddress)
        button.performClick();
        Screens.idle();
        assertEquals("Enabled", state.getText().toString());
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(ZPermissionCheckActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals(Arrays.asList(ZVpnService.VPN_ANDROID_PERMISSION), ask.getStringArrayListExtra("permissions"));
    }

    @Test
    public void dangerZoneMapAsksForTheLocationPermission() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ZipsActivity activity = Robolectric.buildActivity(ZipsActivity.class).setup().get();
        Screens.idle(); // the first screen is up before the test navigates
        BusHelper.postSticky(MenuItemSelectedEvent.create(MenuItemSelectedEvent.Item.DANGERZONE));
        Screens.idle();
        // the fragment runs up to getMapAsync: the map, its markers and point panel need Google's map service
        assertTrue(activity.getCurrentFragment() instanceof DangerZoneMapFragment);
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(ZPermissionCheckActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), ask.getStringArrayListExtra("permissions"));
    }
}
