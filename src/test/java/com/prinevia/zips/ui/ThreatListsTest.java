package com.prinevia.zips.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.Console;
import com.prinevia.zips.ZipsActivity;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.ui.dashboard.DashboardFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import gov.nyc.zips.R;

/**
 * The active threat list (from the dashboard's shield) and the full event log (from the side
 * menu) over threats the engine stored from report-attack events, one of them mitigated.
 */
@RunWith(RobolectricTestRunner.class)
public class ThreatListsTest {
    private ActivityController<ZipsActivity> app;
    private ZipsActivity activity;

    @Before
    public void setUp() throws Exception {
        Console.logIn("token");
        Console.reportAttack(ThreatType.SSL_STRIP);
        Console.internalEvent(ZipsInternal.zips_event_names.EVENT_SEND_MITIGATE_THREAT, ZipsInternal.zIPSEvent.newBuilder()
                .setActionSendMitigateThreat(ZipsInternal.zEventSendMitigateThreat.newBuilder().setThreatType(ThreatType.SSL_STRIP.getValue())));
        Console.reportAttack(ThreatType.ARP_MITM);
        app = Robolectric.buildActivity(ZipsActivity.class).setup();
        activity = app.get();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.eula_accept).performClick();
        Console.waitFor(() -> activity.getCurrentFragment() instanceof DashboardFragment
                && activity.findViewById(R.id.sheild_item) != null);
    }

    @After
    public void tearDown() {
        app.pause().stop().destroy();
    }

    @Test
    public void listsShowTheThreatsSwipeDeletesAMitigatedOneAndATapOpensTheDetail() throws Exception {
        // the dashboard's shield opens the active threats: the mitigated one is not among them
        View shield = activity.findViewById(R.id.sheild_item);
        Console.waitFor(shield::isClickable);
        shield.performClick();
        Console.waitFor(() -> activity.getCurrentFragment() instanceof ThreatListFragment && rowCount() == 1);
        assertEquals("1", text(view().findViewById(R.id.threat_list_total_threats)));
        row("ARP MITM").performClick();
        Console.waitFor(() -> activity.getCurrentFragment() instanceof ThreatDetailFragment && view() != null);
        assertEquals("ARP MITM", header(view()));

        // the side menu's event log lists both, the mitigated one collapsed, and it is swiped away
        activity.findViewById(R.id.action_container).performClick();
        ViewGroup panel = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.slide_out_menu)).getChildAt(0);
        for (int i = 0; i < panel.getChildCount(); i++) {
            if (activity.getString(R.string.full_event_log).contentEquals(((TextView) panel.getChildAt(i)).getText())) {
                panel.getChildAt(i).performClick();
            }
        }
        Console.waitFor(() -> activity.getCurrentFragment() instanceof ThreatListFragment2 && rowCount() == 2);
        assertEquals("2", text(view().findViewById(R.id.threat_list_total_threats)));
        assertEquals(View.VISIBLE, row("ARP MITM").findViewById(R.id.threatlist_details_container).getVisibility());
        assertEquals(View.GONE, row("SSL STRIP").findViewById(R.id.threatlist_details_container).getVisibility());
        String mitigated = ThreatUtil.getAllMitigatedThreats().get(0).getThreatUUID();
        swipeLeft(rows(), row("SSL STRIP"));
        Console.waitFor(() -> rowCount() == 1);
        assertNull(ThreatUtil.getThreat(RuntimeEnvironment.getApplication(), mitigated));
        assertEquals("1", text(view().findViewById(R.id.threat_list_total_threats)));
        assertEquals("ARP MITM", header(rows().getChildAt(0)));
    }

    /** The view of the screen shown. */
    private View view() {
        return activity.getCurrentFragment().getView();
    }

    private RecyclerView rows() {
        return view() == null ? null : view().findViewById(R.id.eventlog);
    }

    /** The rows the current list shows, none while it is not yet there. */
    private int rowCount() {
        return rows() == null ? 0 : rows().getChildCount();
    }

    /** The row of the threat with this name. */
    private View row(String name) {
        for (int i = 0; i < rowCount(); i++) {
            if (name.equals(header(rows().getChildAt(i)))) {
                return rows().getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String header(View row) {
        return text(row.findViewById(R.id.threatlist_header)).trim();
    }

    /** A finger drawn leftwards across the row, as ItemTouchHelper reads a swipe. */
    private static void swipeLeft(RecyclerView list, View row) {
        long down = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        float x = row.getRight() - 10;
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x - i * row.getWidth() / 10f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                x - row.getWidth(), y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }
}
