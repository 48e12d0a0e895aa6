package com.prinevia.zips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zips.ui.activation.ActivationFragment;
import com.prinevia.zips.ui.dashboard.DashboardFragment;
import com.prinevia.zips.ui.eula.EulaFragment;

import gov.nyc.zips.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The first start through ZipsApp's state machine: EULA, activation, then the dashboard once the engine
 * is logged in by a console login response.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }


    /** Runs the main looper until the engine's background threads have answered. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void firstStartShowsEulaThenActivationThenDashboard() throws Exception {
        assertTrue(ZDetectionInternal.getConfiguration() instanceof ZipsDetectionConfiguration);
        assertEquals(app, ZDetectionInternal.getAppContext());

        ActivityController<ZipsActivity> controller = Robolectric.buildActivity(ZipsActivity.class).setup();
        ZipsActivity activity = controller.get();
        settle();
        assertTrue(activity.getCurrentFragment() instanceof EulaFragment);

        activity.findViewById(R.id.eula_accept).performClick();
        settle();
        assertTrue(activity.getCurrentFragment() instanceof ActivationFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activation_help).getVisibility());

        Console.logIn("token-1");
        // opened again from the launcher
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        settle();
        assertTrue(activity.getCurrentFragment() instanceof DashboardFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.db_device_container).getVisibility());
    }
}
