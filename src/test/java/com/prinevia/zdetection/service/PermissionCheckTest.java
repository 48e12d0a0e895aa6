package com.prinevia.zdetection.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.prinevia.zdetection.utils.ZPermissionChecker;
import com.prinevia.zdetection.utils.ZPermissionResultIF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionCheckTest {

    @Test
    public void permissionCheckReturnsGrantedAndDeniedToTheCaller() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        final List<?>[] result = new List<?>[2];
        new ZPermissionChecker(app).checkPermissions(new ZPermissionResultIF() {
            @Override
            public Intent getJustificationIntent() {
                return null;
            }

            @Override
            public void onPermissionResult(List<String> granted, List<String> denied, List<String> dontAsk) {
                result[0] = granted;
                result[1] = denied;
            }
        }, Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS));

        Intent launch = shadowOf(app).getNextStartedActivity();
        ZPermissionCheckActivity activity = Robolectric.buildActivity(ZPermissionCheckActivity.class, launch).setup().get();
        // The user denies the permission the activity asked for.
        activity.onRequestPermissionsResult(123, new String[] {Manifest.permission.READ_CONTACTS}, new int[] {-1});
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(Manifest.permission.CAMERA), result[0]);
        assertEquals(Arrays.asList(Manifest.permission.READ_CONTACTS), result[1]);
    }
}
