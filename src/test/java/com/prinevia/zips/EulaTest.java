package com.prinevia.zips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;

import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zips.bus.BusHelper;
import com.prinevia.zips.eula.EulaManager;
import com.prinevia.zips.ui.activation.ActivationFragment;
import com.prinevia.zips.ui.eula.EulaFragment;

import gov.nyc.zips.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;

/**
 * Accepting and declining the EULA on its screen (EulaAcceptedEvent / EulaDeclinedEvent).
 */
@RunWith(RobolectricTestRunner.class)
public class EulaTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** The EULA state as a new start reads it. */
    private EulaManager readAgain() {
        EulaManager eula = new EulaManager(app);
        BusHelper.unregister(eula);
        return eula;
    }

    @Test
    public void acceptedEulaIsRememberedAcrossARestart() throws Exception {
        ActivityController<ZipsActivity> first = Robolectric.buildActivity(ZipsActivity.class).setup();
        FirstStartTest.settle();
        first.get().findViewById(R.id.eula_accept).performClick();
        FirstStartTest.settle();
        first.pause().stop().destroy();

        assertFalse(readAgain().requiresEulaAcceptance());
        ZipsActivity second = Robolectric.buildActivity(ZipsActivity.class).setup().get();
        FirstStartTest.settle();
        assertTrue(second.getCurrentFragment() instanceof ActivationFragment);
        assertNull(shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE))
                .getNotification(R.id.eula_accept));
    }

    @Test
    public void decliningStopsDetectionAndExits() throws Exception {
        ZDetectionInternal.startNativeDetection(app);
        assertTrue(ZDetectionInternal.hasZDetectionStarted());
        ZipsActivity activity = Robolectric.buildActivity(ZipsActivity.class).setup().get();
        FirstStartTest.settle();
        assertTrue(activity.getCurrentFragment() instanceof EulaFragment);

        activity.findViewById(R.id.eula_decline).performClick();
        final int[] exitStatus = {-1};
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit " + status);
            }
        });
        try {
            ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        } finally {
            System.setSecurityManager(previous);
        }

        assertEquals(0, exitStatus[0]);
        assertFalse(ZDetectionInternal.hasZDetectionStarted());
        assertEquals(0, Zips.isDetectionRunning());
        assertFalse(readAgain().shouldShowEulaNotification());
    }
}
