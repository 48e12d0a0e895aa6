package com.prinevia.zips.ui;

import com.prinevia.zips.Console;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSessionToken;

import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.bus.BusHelper;
import com.prinevia.zips.bus.events.SetUiEvent;
import com.prinevia.zips.network.TutorialType;
import com.prinevia.zips.ui.menu.AboutFragment;
import com.prinevia.zips.ui.menu.AdvancedDetailsActivity;
import com.prinevia.zips.ui.status.SubscriptionFragment;
import com.prinevia.zips.ui.tutorial.ZipsTutorialActivity;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.List;

import gov.nyc.zips.R;

/**
 * The screens of ZipsActivity's side menu (share, about with the advanced details and the debug
 * log, tutorial) and the subscription page, opened from the dashboard after a console login.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest extends LoggedInDashboard {
    /** The managed configuration as the device's restrictions service serves it to the advanced details. */
    private static void managedConfiguration(Bundle restrictions) {
        shadowOf((RestrictionsManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);
    }

    private <T extends android.app.Activity> T startNext(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(Robolectric.buildActivity(type, intent));
    }

    /** Opens the side menu from the top bar and taps the item with that text. */
    private void menu(int textId) {
        activity.findViewById(R.id.action_container).performClick();
        ViewGroup menu = activity.findViewById(R.id.slide_out_menu);
        assertTrue(menu.isShown());
        findText(menu, activity.getString(textId)).performClick();
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Intent chosen() {
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareBuildsTheShareTextAndHandsItToAChooser() {
        menu(R.string.share_menu_item);
        assertTrue(activity.getCurrentFragment() instanceof ShareFragment);
        String message = text(activity, R.id.share_message);
        assertFalse(message.isEmpty());

        activity.findViewById(R.id.share_button).performClick();
        Intent send = chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(message + "    " + activity.getString(R.string.share_url, "user_id"),
                send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.glassPane).getVisibility());
    }

    @Test
    public void subscriptionShowsItsPage() {
        BusHelper.postSticky(SetUiEvent.SUBSCRIPTION);
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getCurrentFragment() instanceof SubscriptionFragment);
        assertTrue(findText(activity.getCurrentFragment().getView(), activity.getString(R.string.subscription_title)).isShown());
    }

    @Test
    public void tutorialPagesThroughToTheEndAndIsMarkedDone() {
        Console.zipsCommand(ZipsZcloud.zips_command_names.COMMAND_UPDATE_PHISHING_POLICY,
                ZipsZcloud.zIPSCommand.newBuilder().setUpdatePhishingPolicy(
                        ZipsZcloud.UpdatePhishingPolicy.newBuilder().setUrlSharing(true)));
        menu(R.string.menu_tutorial);
        ZipsTutorialActivity tutorial = startNext(ZipsTutorialActivity.class);
        View page1 = tutorial.findViewById(R.id.phish_page1);
        View page2 = tutorial.findViewById(R.id.phish_page2);
        assertTrue(page1.isShown());

        page1.findViewById(R.id.show_me).performClick();
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        assertTrue(page2.isShown());
        page2.findViewById(R.id.skip_site_insight).performClick();
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();

        assertTrue(tutorial.isFinishing());
        assertEquals("COMPLETED", tutorial.getSharedPreferences("tutorials", 0).getString(TutorialType.SITE_INSIGHT.name(), null));
        assertTrue(ZipsApp.getInstance().getTutorialManager().getPendingTutorials(tutorial).isEmpty());
    }

    @Test
    public void aboutShowsTheVersionAndOpensAdvancedDetails() throws Exception {
        Bundle config = new Bundle();
        config.putString("tenant_id", "tenant-7");
        managedConfiguration(config);
        menu(R.string.menu_about);
        assertTrue(activity.getCurrentFragment() instanceof AboutFragment);
        assertEquals(activity.getString(R.string.app_version) + " 4.17.0 (8971)", text(activity, R.id.about_version));

        activity.findViewById(R.id.about_advanced).performClick();
        AdvancedDetailsActivity details = startNext(AdvancedDetailsActivity.class);
        assertEquals("4.17.0", text(details, R.id.zips_version_name));
        assertTrue(text(details, R.id.ziap_version_name).startsWith("4.17.0"));
        assertEquals(ZDetectionInternal.getDeviceId(details), text(details, R.id.version_device_id));
        Console.waitFor(() -> ZDetectionInternal.getDetectionState().engineState.name()
                .equals(text(details, R.id.version_engine_state)));
        assertTrue(text(details, R.id.advanced_app_config).contains("tenant_id:    tenant-7"));

        boolean extended = ZipsStatistics.getBooleanStat("STAT_EXTENDED_LOGGING", false);
        details.findViewById(R.id.advanced_extended_logging).performClick();
        assertEquals(!extended, ZipsStatistics.getBooleanStat("STAT_EXTENDED_LOGGING", false));
        details.findViewById(R.id.advanced_dynamic_detection_beta).performClick();
        assertEquals(2L, ZipsStatistics.getLStat("STAT_DYNAMIC_RUNLEVEL"));
    }

    @Test
    public void debugLogListsTheLogsByDateAndSharesThem() {
        ZDetectionInternal.logEvent(ZLogLevel.WARNING, "first entry");
        ZDetectionInternal.logEvent(ZLogLevel.WARNING, "second entry");
        managedConfiguration(new Bundle());
        menu(R.string.menu_about);
        activity.findViewById(R.id.about_advanced).performClick();
        AdvancedDetailsActivity details = startNext(AdvancedDetailsActivity.class);
        details.findViewById(R.id.debug_logs).performClick();
        DebugLogActivity logs = startNext(DebugLogActivity.class);

        ListView list = logs.findViewById(android.R.id.list);
        assertTrue(list.getCount() >= 3);
        View header = list.getAdapter().getView(0, null, list);
        assertEquals(ZDetection.getLogs(logs).get(0).getDate(), ((TextView) header.findViewById(R.id.log_date)).getText().toString());
        View newest = list.getAdapter().getView(1, null, list);
        assertEquals("W - second entry", ((TextView) newest.findViewById(R.id.log_body)).getText().toString());

        logs.findViewById(R.id.share_logs).performClick();
        String shared = chosen().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains("] - second entry\n"));
        assertTrue(shared, shared.contains("] - first entry\n"));
    }

    @Test
    public void advancedDetailsStopsRefreshingTheNetworkStatusOnceRecreated() {
        managedConfiguration(new Bundle());
        ZipsStatistics.setStat("STAT_NETWORK_STATUS", "Connected");
        menu(R.string.menu_about);
        activity.findViewById(R.id.about_advanced).performClick();
        ActivityController<AdvancedDetailsActivity> controller = Robolectric.buildActivity(AdvancedDetailsActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        AdvancedDetailsActivity old = start(controller);
        // a rotation destroys the screen without finishing it and makes a new one
        controller.recreate();
        ZipsStatistics.setStat("STAT_NETWORK_STATUS", "Disconnected");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("Disconnected", ((TextView) controller.get().findViewById(R.id.network_status)
                .findViewById(R.id.advanced_value)).getText().toString());
        assertEquals("Connected", ((TextView) old.findViewById(R.id.network_status)
                .findViewById(R.id.advanced_value)).getText().toString());
    }

    /** A browser's Custom Tabs service that takes the app's session. */
    public static class TabsService extends CustomTabsService {
        @Override protected boolean warmup(long flags) { return true; }
        @Override protected boolean newSession(CustomTabsSessionToken session) { return true; }
        @Override protected boolean mayLaunchUrl(CustomTabsSessionToken session, Uri url, Bundle extras, List<Bundle> others) { return false; }
        @Override protected Bundle extraCommand(String name, Bundle args) { return null; }
        @Override protected boolean updateVisuals(CustomTabsSessionToken session, Bundle bundle) { return false; }
        @Override protected boolean requestPostMessageChannel(CustomTabsSessionToken session, Uri origin) { return false; }
        @Override protected int postMessage(CustomTabsSessionToken session, String message, Bundle extras) { return 0; }
        @Override protected boolean validateRelationship(CustomTabsSessionToken session, int relation, Uri origin, Bundle extras) { return false; }
        @Override protected boolean receiveFile(CustomTabsSessionToken session, Uri uri, int purpose, Bundle extras) { return false; }
    }

    @Test
    public void helpOpensInTheBrowsersCustomTabAndLetsGoOfItsService() {
        Context context = RuntimeEnvironment.getApplication();
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addDataScheme("http");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(browser, view);
        ComponentName tabs = new ComponentName("com.example.browser", "com.example.browser.Tabs");
        shadowOf(context.getPackageManager()).addServiceIfNotPresent(tabs);
        shadowOf(context.getPackageManager()).addIntentFilterForService(tabs, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
        shadowOf((android.app.Application) context).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage("com.example.browser"),
                tabs, new TabsService().onBind(new Intent()));

        menu(R.string.help);
        Intent tab = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(context.getString(R.string.help_content_url), tab.getDataString());
        assertEquals("com.example.browser", tab.getPackage());
        // the screen that asked for the tab can go away without holding the browser's service
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().stream()
                .noneMatch(connection -> connection instanceof CustomTabsServiceConnection));
    }
}
