package com.prinevia.zips;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.util.Base64;
import android.widget.TextView;

import com.microsoft.aad.adal.AuthenticationContext;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zips.intune.InTuneTokenActivity;
import com.prinevia.zips.intune.IntuneTokenManager;

import gov.nyc.zips.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

/**
 * Intune sign-in from the activation screen: the ADAL stand-in hands the request to the broker app (played
 * here), the broker's token reaches loginForInTune, and the cloud login refuses it.
 */
@RunWith(RobolectricTestRunner.class)
public class IntuneSignInTest {

    @Test
    public void intuneSignInHandsTheBrokersTokenToTheCloudLoginWhichRefuses() throws Exception {
        ZipsApp app = (ZipsApp) RuntimeEnvironment.getApplication();
        // the Company Portal, Intune's broker, was on the device when the app started
        PackageInfo portal = new PackageInfo();
        portal.packageName = "com.microsoft.windowsintune.companyportal";
        shadowOf(app.getPackageManager()).installPackage(portal);
        Field manager = ZipsApp.class.getDeclaredField("inTuneManager");
        manager.setAccessible(true);
        manager.set(app, new IntuneTokenManager(app));
        ZipsActivity activity = SignInJobsTest.activationScreen();
        activity.findViewById(R.id.microsoft_button).performClick();
        InTuneTokenActivity tokenActivity = Robolectric.buildActivity(InTuneTokenActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        Intent request = shadowOf(tokenActivity).getNextStartedActivityForResult().intent;
        assertEquals(AuthenticationContext.ACTION_ACQUIRE_TOKEN, request.getAction());
        // the broker answers with the user's token
        String body = Base64.encodeToString("{\"deviceid\":\"device-1\",\"unique_name\":\"user@corp.example\",\"exp\":2000000000}"
                .getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
        shadowOf(tokenActivity).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra(AuthenticationContext.EXTRA_ACCESS_TOKEN, "h." + body + ".s"));

        // the refusal of the Intune login is in the event log, and the activation screen says so
        Console.waitFor(() -> ZDetectionInternal.getLogs(app).stream()
                .anyMatch(entry -> entry.getBody().equals("Auth Failed: INTUNE")));
        FirstStartTest.settle();
        assertEquals(activity.getString(R.string.activationFailed),
                ((TextView) activity.findViewById(R.id.error_text)).getText().toString());
    }
}
