package com.prinevia.zips.ui;

import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zips.Console;
import com.prinevia.zips.ZipsActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import gov.nyc.zips.R;

/**
 * Screen tests that start from the dashboard after a console login, and end every activity they started.
 */
public abstract class LoggedInDashboard {
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    protected ZipsActivity activity;

    @Before
    public void setUp() throws Exception {
        Console.logIn("token-1");
        Console.waitFor(ZDetectionInternal::hasZDetectionStarted);
        activity = start(Robolectric.buildActivity(ZipsActivity.class));
        activity.findViewById(R.id.eula_accept).performClick();
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
        EventBus.getDefault().removeAllStickyEvents();
    }

    protected <T extends android.app.Activity> T start(ActivityController<T> controller) {
        controllers.add(controller);
        controller.setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }
}
