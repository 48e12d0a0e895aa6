package com.prinevia.zips.ui;

import com.prinevia.zips.Console;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.ZipsActivity;
import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.bus.BusHelper;
import com.prinevia.zips.eula.EulaManager;
import com.prinevia.zips.bus.events.SetUiEvent;
import com.prinevia.zips.bus.events.ThreatEvent;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.ui.dashboard.DashboardFragment;
import com.prinevia.zips.ui.eula.EulaFragment;
import com.prinevia.zips.ui.menu.AboutFragment;
import com.prinevia.zips.ui.menu.RadarFragment;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import gov.nyc.zips.R;

/**
 * The main screens from the launcher ZipsActivity, moved on by the state machine's SetUiEvents:
 * splash, EULA, dashboard and the side menu.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {
    private ZipsActivity activity;

    @Before
    public void setUp() throws Exception {
        freshProcess();
    }

    /**
     * Every test gets a new ZipsApp in the same JVM, but the bus and the engine are static: the
     * apps, managers and activities of earlier tests are taken off them, with the last screen,
     * threat state and session, as if the process had started anew.
     */
    static void freshProcess() throws Exception {
        ZipsApp app = (ZipsApp) RuntimeEnvironment.getApplication();
        ZDetectionInternal.setAppContext(app);
        Field callbacks = ZDetectionInternal.class.getDeclaredField("stateCallbacks");
        callbacks.setAccessible(true);
        ((List<?>) callbacks.get(null)).removeIf(callback -> callback instanceof ZipsApp && callback != app);
        Field subscribers = EventBus.class.getDeclaredField("typesBySubscriber");
        subscribers.setAccessible(true);
        for (Object subscriber : new ArrayList<>(((Map<?, ?>) subscribers.get(EventBus.getDefault())).keySet())) {
            if (subscriber instanceof ZipsApp ? subscriber != app
                    : subscriber instanceof EulaManager ? subscriber != app.getEulaManager()
                    : subscriber instanceof Activity || subscriber instanceof Fragment) {
                EventBus.getDefault().unregister(subscriber);
            }
        }
        BusHelper.removeSticky(ThreatEvent.class);
        BusHelper.removeSticky(SetUiEvent.class);
        ZDetectionInternal.reset();
    }

    private void start() {
        activity = Robolectric.buildActivity(ZipsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }


    private void toDashboard() throws Exception {
        Console.logIn("session-1");
        start();
        activity.findViewById(R.id.eula_accept).performClick();
        Screens.waitFor(() -> activity.getCurrentFragment() instanceof DashboardFragment);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int imageOf(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void splashShowsWhileTheEngineStartsAndALongPressCancelsTheLogin() throws Exception {
        final List<ZErrorState> states = new ArrayList<>();
        ZDetectionInternal.addDetectionStateCallback((previous, current) -> states.add(current.errorState), false);
        start();
        activity.findViewById(R.id.eula_accept).performClick();
        // The state machine shows the splash (LOADING) before it starts the engine.
        for (int i = 0; i < 30 && !(activity.getCurrentFragment() instanceof SplashFragment); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        activity.getSupportFragmentManager().executePendingTransactions();
        assertEquals(activity.getString(R.string.activating), text(activity.getWindow().getDecorView(), R.id.splash_message));
        assertFalse(states.contains(ZErrorState.LOGIN_CANCELLED));

        View spinner = activity.findViewById(R.id.spinner_container);
        long down = SystemClock.uptimeMillis();
        spinner.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        spinner.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));

        assertTrue(states.contains(ZErrorState.LOGIN_CANCELLED));
        Screens.waitFor(() -> activity.isOnActivationFragment());
    }

    @Test
    public void eulaAcceptLeadsOnAndDeclineAsksToConfirm() throws Exception {
        start();
        View root = activity.getWindow().getDecorView();
        assertTrue(text(root, R.id.eula_text).contains("LICENCE AGREEMENT"));

        activity.findViewById(R.id.eula_decline).performClick();
        ShadowLooper.idleMainLooper();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertEquals(activity.getString(R.string.eula_decline_title), text(confirm.getWindow().getDecorView(), R.id.dialog_title));
        assertTrue(activity.getCurrentFragment() instanceof EulaFragment);

        activity.findViewById(R.id.eula_accept).performClick();
        Screens.waitFor(() -> activity.isOnActivationFragment());
    }

    @Test
    public void dashboardReflectsActiveThreatsOpensDetailsAndRefreshes() throws Exception {
        toDashboard();
        View root = activity.getWindow().getDecorView();
        assertEquals(activity.getString(R.string.no_threats_detected), text(root, R.id.db_status_title));

        Console.reportAttack(ThreatType.ARP_MITM);
        Screens.waitFor(() -> imageOf(root, R.id.db_network_image) == R.drawable.dashboard_icon_critical);
        assertEquals(R.drawable.dashboard_icon_safe, imageOf(root, R.id.db_device_item_image));
        assertEquals(R.drawable.dashboard_icon_safe, imageOf(root, R.id.db_apps_image));
        assertFalse(activity.getString(R.string.no_threats_detected).equals(text(root, R.id.db_status_title)));

        SwipeRefreshLayout refresh = activity.findViewById(R.id.dash_refresh);
        pull(refresh);
        assertFalse(refresh.isEnabled());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse(refresh.isRefreshing());
        assertTrue(refresh.isEnabled());

        activity.findViewById(R.id.db_network_container).performClick();
        Screens.waitFor(() -> activity.getCurrentFragment() instanceof NetworkDetailFragment);
    }

    @Test
    public void sideMenuOpensItsScreensAndClearLogDeletesMitigatedThreats() throws Exception {
        Console.reportAttack(ThreatType.ARP_MITM);
        Console.internalEvent(ZipsInternal.zips_event_names.EVENT_SEND_MITIGATE_THREAT, ZipsInternal.zIPSEvent.newBuilder()
                .setActionSendMitigateThreat(ZipsInternal.zEventSendMitigateThreat.newBuilder()
                        .setThreatType(ThreatType.ARP_MITM.getValue())));
        assertEquals(1, ThreatUtil.getAllMitigatedThreats().size());
        toDashboard();
        Screens.waitFor(() -> BusHelper.getSticky(ThreatEvent.class) != null);

        activity.findViewById(R.id.action_container).performClick();
        ViewGroup panel = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.slide_out_menu)).getChildAt(0);
        assertTrue(panel.isShown());
        clickMenu(panel, R.string.network_monitor);
        Screens.waitFor(() -> activity.getCurrentFragment() instanceof RadarFragment);
        clickMenu(panel, R.string.share_menu_item);
        Screens.waitFor(() -> activity.getCurrentFragment() instanceof ShareFragment);
        clickMenu(panel, R.string.menu_about);
        Screens.waitFor(() -> activity.getCurrentFragment() instanceof AboutFragment);
        clickMenu(panel, R.string.site_insight_title);
        Screens.waitFor(() -> activity.getCurrentFragment() instanceof SiteInsightSettingsFragment);
        clickMenu(panel, R.string.menu_faq);
        assertEquals(activity.getString(R.string.faq_url),
                shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
        clickMenu(panel, R.string.full_event_log);
        Screens.waitFor(() -> activity.getCurrentFragment() instanceof ThreatListFragment2);

        clickMenu(panel, R.string.clear_event_log);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.delete_log_message), text(confirm.getWindow().getDecorView(), R.id.dialog_text));
        confirm.findViewById(R.id.confirm_button).performClick();
        Screens.waitFor(() -> ThreatUtil.getAllMitigatedThreats().isEmpty());
    }

    /**
     * A pull on the dashboard. Robolectric does not play the spinner's view animation to its end,
     * where the layout calls its listener, so the listener the dashboard set is called directly.
     */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    private void clickMenu(ViewGroup panel, int textId) {
        String wanted = activity.getString(textId);
        for (int i = 0; i < panel.getChildCount(); i++) {
            TextView item = (TextView) panel.getChildAt(i);
            if (wanted.contentEquals(item.getText())) {
                item.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no menu item " + wanted);
    }
}
