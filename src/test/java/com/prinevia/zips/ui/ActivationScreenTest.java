package com.prinevia.zips.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.prinevia.zdetection.api.v1.enums.ZErrorState;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zips.ZipsActivity;
import com.prinevia.zips.ui.activation.ActivationHelpActivity;
import com.prinevia.zips.ui.activation.BarcodeCaptureActivity;
import com.prinevia.zips.ui.activation.DomainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import gov.nyc.zips.R;

/**
 * The activation screen, shown by the state machine after the EULA on a device with no licence.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationScreenTest {
    private ZipsActivity activity;

    @Before
    public void setUp() throws Exception {
        MainScreensTest.freshProcess();
        activity = Robolectric.buildActivity(ZipsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.eula_accept).performClick();
        Screens.waitFor(() -> activity.isOnActivationFragment());
    }

    private Intent click(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void buttonsOpenTheScannerDomainSignInAndHelp() {
        assertEquals(BarcodeCaptureActivity.class.getName(), click(R.id.qr_code_button).getComponent().getClassName());

        Intent domain = click(R.id.domain_button);
        assertEquals(DomainActivity.class.getName(), domain.getComponent().getClassName());
        DomainActivity domainActivity = Robolectric.buildActivity(DomainActivity.class, domain).setup().get();
        assertTrue(domainActivity.findViewById(R.id.locator_domain).isShown());

        Intent help = click(R.id.activation_help);
        assertEquals(ActivationHelpActivity.class.getName(), help.getComponent().getClassName());
        ActivationHelpActivity helpActivity = Robolectric.buildActivity(ActivationHelpActivity.class, help).setup().get();
        assertEquals(View.VISIBLE, helpActivity.findViewById(R.id.help_qrcode_container).getVisibility());
        assertEquals(View.VISIBLE, helpActivity.findViewById(R.id.help_domain_container).getVisibility());
    }

    @Test
    public void refusedLicenceShowsItsMessage() throws Exception {
        // A device without managed settings answers an empty bundle (Robolectric's default is null).
        shadowOf((RestrictionsManager) activity.getSystemService(Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(new Bundle());
        // The activation link or QR code carried a token that is no licence.
        ZDetectionInternal.loginWithLicenseJWT(activity, "not-a-licence", "");
        assertEquals(ZErrorState.LICENSE_INVALID, ZDetectionInternal.getDetectionState().errorState);
        TextView error = activity.findViewById(R.id.error_text);
        Screens.waitFor(() -> error != null && error.isShown());
        assertEquals(activity.getString(R.string.activationInvalid), error.getText().toString());
    }
}
