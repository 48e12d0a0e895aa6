package com.prinevia.zips.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.prinevia.zips.ui.Screens.loggedIn;
import static com.prinevia.zips.ui.Screens.start;
import static com.prinevia.zips.ui.Screens.stop;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.prinevia.zips.Console;
import com.prinevia.zcloud.common.Zcloud;
import com.prinevia.zdetection.service.ZPermissionCheckActivity;
import com.prinevia.zips.ZipsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import gov.nyc.zips.R;

/**
 * The permission justification the app shows when the engine needs a permission: the console's
 * collection policy asks for the location.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionJustificationTest {
    private ActivityController<ZipsActivity> app;

    @Before
    public void setUp() throws Exception {
        loggedIn();
    }

    @After
    public void tearDown() throws Exception {
        stop(app);
    }

    @Test
    public void justificationWalksThroughThePermissionsAndAsksTheSystem() {
        app = start();
        Console.generalCommand(Zcloud.generic_command_names.COMMAND_UPDATE_COLLECTION_POLICY,
                Zcloud.zGeneralCommand.newBuilder().setUpdateCollectionPolicy(
                        Zcloud.zCommandUpdateCollectionPolicy.newBuilder().addDataCollectionPolicy(Zcloud.zCollectionPolicy.newBuilder()
                                .setLocationAccuracy(Zcloud.zCollectionPolicy.location_type.STREET_LEVEL))));

        // the permission check the app starts, and the justification it puts in front
        Intent check = null;
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(ZPermissionCheckActivity.class.getName())
                    && intent.getStringArrayListExtra("permissions").contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
                check = intent;
            }
        }
        ZPermissionCheckActivity checkActivity = Robolectric.buildActivity(ZPermissionCheckActivity.class, check).setup().get();
        Intent justification = shadowOf(checkActivity).getNextStartedActivityForResult().intent;
        PermissionJustificationActivity activity = Robolectric.buildActivity(PermissionJustificationActivity.class, justification).setup().get();
        TextView title = activity.findViewById(R.id.permission_title);
        TextView body = activity.findViewById(R.id.permission_justification);
        // the intro, then a page for the location, whose button hands it to the system prompt
        assertEquals("Permissions", title.getText().toString());
        activity.findViewById(R.id.ok).performClick();
        assertTrue(body.getText().toString().contains("location access"));
        activity.findViewById(R.id.ok).performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(123, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());
        assertEquals(99, shadowOf(activity).getResultCode());
    }
}
