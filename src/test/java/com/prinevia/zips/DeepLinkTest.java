package com.prinevia.zips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.RestrictionsManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zips.bus.BusHelper;
import com.prinevia.zips.bus.events.EulaAcceptedEvent;
import com.prinevia.zips.ui.activation.ActivationFragment;
import com.prinevia.zips.ui.util.RotCipher;
import com.prinevia.zips.ui.util.ZipsLinkParser;

import gov.nyc.zips.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Links the app is opened with (ZipsActivity's intent, as ZipsIntent to ZipsApp): each reaches its login
 * call, which the licence check or the cloud login stand-in refuses, and the activation screen shows why.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    @Before
    public void setUp() throws Exception {
        // A device without managed configuration answers an empty bundle.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(RestrictionsManager.class))
                .setApplicationRestrictions(new Bundle());
        BusHelper.post(new EulaAcceptedEvent());
        FirstStartTest.settle();
    }

    @After
    public void tearDown() {
        // Robolectric does not end the application of a test; off the bus, it logs in no second time
        BusHelper.unregister(RuntimeEnvironment.getApplication());
        ZDetectionInternal.resetErrorState();
    }

    private static ZipsActivity open(String link) throws Exception {
        ZipsActivity activity = Robolectric.buildActivity(ZipsActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        for (int i = 0; i < 4; i++) FirstStartTest.settle();
        return activity;
    }

    private static String errorText(ZipsActivity activity) {
        return ((TextView) activity.findViewById(R.id.error_text)).getText().toString();
    }

    @Test
    public void activationLinkLogsInWithItsTokenWhichTheLicenceCheckRefuses() throws Exception {
        ZipsActivity activity = open("zips://activation?token=not-a-licence&MDM_ID=mdm-7");
        Console.waitFor(() -> ZDetectionInternal.getDetectionState().errorState == ZErrorState.LICENSE_INVALID);
        FirstStartTest.settle();

        assertTrue(activity.getCurrentFragment() instanceof ActivationFragment);
        assertEquals(activity.getString(R.string.activationInvalid), errorText(activity));
        assertNull(BusHelper.getSticky(ZipsLinkParser.class));
    }

    @Test
    public void loginLinkLogsInWithItsActivationTokenWhichTheCloudRefuses() throws Exception {
        ZipsActivity activity = open("zips://" + RotCipher.rotate(RotCipher.swapDigits("act42?tenant-2"), 13));
        // the cloud login runs on the engine's threads
        Console.waitFor(() -> ZDetectionInternal.getDetectionState().errorState == ZErrorState.AUTH_FAILED);
        FirstStartTest.settle();

        assertTrue(activity.getCurrentFragment() instanceof ActivationFragment);
        assertEquals(activity.getString(R.string.activationFailed), errorText(activity));
    }

    @Test
    public void malformedLinkStartsNoLogin() throws Exception {
        ZipsActivity activity = open("zips://" + RotCipher.rotate("act42-no-query", 13));

        assertEquals(ZCloudState.NOT_RUNNING, ZDetectionInternal.getDetectionState().cloudState);
        assertEquals(ZErrorState.NO_ERROR, ZDetectionInternal.getDetectionState().errorState);
        assertTrue(activity.getCurrentFragment() instanceof ActivationFragment);
    }
}
