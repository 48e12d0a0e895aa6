package com.prinevia.zips;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.prinevia.PinnedHttpsServer;
import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.widget.EditText;

import com.prinevia.zdetection.api.v1.DetectionState;
import com.prinevia.zdetection.api.v1.DetectionStateCallback;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;
import com.prinevia.zdetection.apisecurity.PinnedCertStore;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zips.bus.BusHelper;
import com.prinevia.zips.bus.events.EulaAcceptedEvent;
import com.prinevia.zips.bus.events.SetUiEvent;
import com.prinevia.zips.locator.LocatorAuthMethod;
import com.prinevia.zips.ui.activation.DomainActivity;
import com.sun.net.httpserver.HttpsServer;

import gov.nyc.zips.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;


/**
 * Sign-in flows from the activation screen. The domain sign-in asks the test locator
 * (locator_test_url, chosen by the "@test" domain) on 127.0.0.1:48443, served here over HTTPS with a
 * key pinned in the app's PinnedCertStore.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<String> requests = new ArrayList<>();

    private HttpsServer startLocator(final String reply) throws Exception {
        HttpsServer server = PinnedHttpsServer.start(folder.getRoot(), 48443, "/locate", exchange -> {
            synchronized (requests) {
                requests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            PinnedHttpsServer.reply(exchange, reply);
        });
        return server;
    }


    static ZipsActivity activationScreen() throws InterruptedException {
        // a device without managed configuration (Robolectric answers null where Android gives an empty bundle)
        shadowOf((RestrictionsManager) RuntimeEnvironment.getApplication().getSystemService(Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(new Bundle());
        ZipsActivity activity = Robolectric.buildActivity(ZipsActivity.class).setup().get();
        BusHelper.post(new EulaAcceptedEvent());
        Console.waitFor(() -> BusHelper.getSticky(SetUiEvent.class) == SetUiEvent.LOGIN
                && activity.findViewById(R.id.domain_button) != null);
        return activity;
    }

    @Test
    public void domainSignInWithPingReachesTheCloudLoginWhichRefuses() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the user signed in at the Ping server before: its tokens are in the Ping session
        context.getSharedPreferences("ping_token", Context.MODE_PRIVATE).edit()
                .putString("accessToken", "access-1").putString("idToken", "id-1").putString("refreshToken", "refresh-1")
                .putString("userName", "user@test").putLong("expiration", System.currentTimeMillis() + 3600000L).commit();
        HttpsServer server = startLocator("{\"emailDomain\":\"test\",\"tenantId\":\"tenant-1\","
                + "\"acceptor\":\"https://127.0.0.1:48443/srx\",\"authMethods\":[{\"authType\":\"PING_IDENTITY\","
                + "\"name\":\"Ping\",\"id\":\"ping-1\",\"basePath\":\"https://127.0.0.1:48443\",\"clientId\":\"c1\"}]}");
        final int[] refusals = {0};
        DetectionStateCallback callback = new DetectionStateCallback() {
            @Override
            public void onStateChanged(DetectionState oldState, DetectionState newState) {
                if (newState.errorState == ZErrorState.AUTH_FAILED) {
                    refusals[0]++;
                }
            }
        };
        ZDetectionInternal.addDetectionStateCallback(callback, false);
        try {
            ZipsActivity activity = activationScreen();
            activity.findViewById(R.id.domain_button).performClick();
            DomainActivity domain = Robolectric.buildActivity(DomainActivity.class,
                    shadowOf(activity).getNextStartedActivity()).setup().get();
            ((EditText) domain.findViewById(R.id.locator_domain)).setText("test");
            domain.findViewById(R.id.locator_next_button).performClick();

            // the app asks again after each refusal, so the refusal is heard rather than polled
            Console.waitFor(() -> refusals[0] > 0);
        } finally {
            server.stop(0);
            ZDetectionInternal.removeDetectionStateCallback(callback);
        }
        assertEquals(1, requests.size());
        assertEquals("test", requests.get(0));
        assertEquals(LocatorAuthMethod.AuthType.PING_IDENTITY, ZipsApp.getInstance().getLocatorManager()
                .getLastResponse().getDefaultAuthMethod().getAuthType());
    }
}
