package com.prinevia.zips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.prinevia.PinnedHttpsServer;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;

import com.prinevia.zdetection.api.v1.DetectionState;
import com.prinevia.zdetection.api.v1.DetectionStateCallback;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;
import com.prinevia.zdetection.apisecurity.PinnedCertStore;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zips.bus.BusHelper;
import com.prinevia.zips.bus.events.EulaAcceptedEvent;
import com.prinevia.zips.bus.events.LoginRequestEvent;
import com.prinevia.zips.bus.events.OAuthResultEvent;
import com.prinevia.zips.bus.events.SetUiEvent;
import com.prinevia.zips.locator.LocatorAuthMethod;
import com.prinevia.zips.ui.activation.DomainActivity;
import com.sun.net.httpserver.HttpsServer;

import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.RedirectUriReceiverActivity;

import gov.nyc.zips.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;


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

    /** The locator's answer for a domain that signs in at the Ping server on 127.0.0.1. */
    private static final String PING_LOCATOR = "{\"emailDomain\":\"test\",\"tenantId\":\"tenant-1\","
            + "\"acceptor\":\"https://127.0.0.1:48443/srx\",\"authMethods\":[{\"authType\":\"PING_IDENTITY\","
            + "\"name\":\"Ping\",\"id\":\"ping-1\",\"basePath\":\"https://127.0.0.1:48443\",\"clientId\":\"c1\"}]}";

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

    /**
     * Robolectric ends neither the process nor the application of a test. The next test gets a new bus, as a
     * new process would (this one's deliveries to the main thread went with the looper's queue, and its
     * subscribers and sticky events stay behind), this application hears no more of the engine's state, and
     * the engine starts from no error.
     */
    @After
    public void tearDown() throws Exception {
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        ZDetectionInternal.removeDetectionStateCallback((ZipsApp) RuntimeEnvironment.getApplication());
        ZDetectionInternal.resetErrorState();
    }

    /** The activation screen's Domain button, and the test locator's domain entered. */
    private static void signInWithDomain(ZipsActivity activity) {
        activity.findViewById(R.id.domain_button).performClick();
        DomainActivity domain = Robolectric.buildActivity(DomainActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ((EditText) domain.findViewById(R.id.locator_domain)).setText("test");
        domain.findViewById(R.id.locator_next_button).performClick();
    }

    /** Waits for the app to start an activity that the test looks for, and gives its intent. */
    private static Intent started(Predicate<Intent> sought) throws InterruptedException {
        final Intent[] found = {null};
        Console.waitFor(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && sought.test(next)) {
                found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static boolean isFor(Intent intent, Class<?> activity) {
        return intent.getComponent() != null && activity.getName().equals(intent.getComponent().getClassName());
    }

    /** The app asked for a cloud login, and the cloud refused it. */
    private static boolean refused(Logins logins) {
        return !logins.asked.isEmpty() && ZDetectionInternal.getDetectionState().errorState == ZErrorState.AUTH_FAILED;
    }

    /** Notes the cloud logins the app asks for, and the results of the sign-in at the identity server. */
    public static class Logins {
        final List<LoginRequestEvent> asked = new CopyOnWriteArrayList<>();
        final List<OAuthResultEvent> results = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onEvent(LoginRequestEvent login) {
            asked.add(login);
        }

        @Subscribe
        public void onEvent(OAuthResultEvent result) {
            results.add(result);
        }
    }

    @Test
    public void domainSignInWithPingInTheBrowserTradesTheCodeForTheTokensOfTheCloudLogin() throws Exception {
        HttpsServer server = startLocator(PING_LOCATOR);
        List<String> exchanges = new CopyOnWriteArrayList<>();
        server.createContext("/as/token.oauth2", exchange -> {
            exchanges.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            PinnedHttpsServer.reply(exchange, "{\"access_token\":\"access-2\",\"id_token\":\"id-2\","
                    + "\"refresh_token\":\"refresh-2\",\"expires_in\":3600}");
        });
        server.createContext("/as/introspect.oauth2", exchange ->
                PinnedHttpsServer.reply(exchange, "{\"active\":true,\"username\":\"user@test\"}"));
        Logins logins = new Logins();
        BusHelper.register(logins);
        try {
            ZipsActivity activity = activationScreen();
            signInWithDomain(activity);
            Uri authorization = started(intent -> Intent.ACTION_VIEW.equals(intent.getAction())
                    && "/as/authorization.oauth2".equals(intent.getData().getPath())).getData();
            assertEquals("c1", authorization.getQueryParameter("client_id"));
            assertEquals("zips://ping", authorization.getQueryParameter("redirect_uri"));

            // the browser comes back with the code
            activity.onNewIntent(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("zips://ping?code=code-1&state=" + authorization.getQueryParameter("state"))));
            Console.waitFor(() -> refused(logins));
        } finally {
            server.stop(0);
            BusHelper.unregister(logins);
        }
        assertTrue(exchanges.get(0).contains("grant_type=authorization_code"));
        assertTrue(exchanges.get(0).contains("&code=code-1&"));
        assertEquals("access-2", logins.asked.get(0).getAccessToken());
        assertEquals("id-2", logins.asked.get(0).getIdToken());
        assertEquals("user@test", logins.asked.get(0).getUserName());
    }

    /** The locator's answer for a domain that signs in at the OpenID server on 127.0.0.1. */
    private static final String OPENID_LOCATOR = PING_LOCATOR.replace("PING_IDENTITY", "OKTA_IDENTITY");

    private static final String ISSUER = "https://127.0.0.1:48443";

    /** AppAuth's activity, between the app and the browser. */
    private ActivityController<AuthorizationManagementActivity> authorization;

    /**
     * A browser on the device; like every installed package, it is signed, and so is the app, whose Site
     * Insight activity opens web links too.
     */
    private static void installBrowser() {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packages).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .signatures = new Signature[] {new Signature("0304")};
        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.example.browser";
        browser.signatures = new Signature[] {new Signature("0102")};
        shadowOf(packages).installPackage(browser);
        ResolveInfo view = new ResolveInfo();
        view.activityInfo = new ActivityInfo();
        view.activityInfo.packageName = browser.packageName;
        view.activityInfo.name = "com.example.browser.Browser";
        view.filter = new IntentFilter(Intent.ACTION_VIEW);
        view.filter.addCategory(Intent.CATEGORY_BROWSABLE);
        view.filter.addDataScheme("http");
        view.filter.addDataScheme("https");
        shadowOf(packages).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.fromParts("http", "", null))
                .addCategory(Intent.CATEGORY_BROWSABLE), view);
    }

    /**
     * The OpenID sign-in up to the browser: the locator, the server's discovery document, and AppAuth's
     * activity, which opens the browser; gives the authorization request the browser gets.
     */
    private Uri openIdAuthorization(ZipsActivity activity, HttpsServer server) throws Exception {
        server.createContext("/.well-known/openid-configuration", exchange -> PinnedHttpsServer.reply(exchange,
                "{\"issuer\":\"" + ISSUER + "\",\"authorization_endpoint\":\"" + ISSUER + "/authorize\","
                + "\"token_endpoint\":\"" + ISSUER + "/token\",\"jwks_uri\":\"" + ISSUER + "/keys\","
                + "\"response_types_supported\":[\"code\"],\"subject_types_supported\":[\"public\"],"
                + "\"id_token_signing_alg_values_supported\":[\"RS256\"]}"));
        PinnedHttpsServer.trustEverywhere(folder.getRoot());
        installBrowser();
        signInWithDomain(activity);
        authorization = Robolectric.buildActivity(AuthorizationManagementActivity.class,
                started(intent -> isFor(intent, AuthorizationManagementActivity.class))).setup();
        Uri request = started(intent -> "com.example.browser".equals(intent.getPackage())).getData();
        authorization.pause();
        return request;
    }

    /** The browser's redirect, through AppAuth's activities back to the app's screen. */
    private void openIdRedirect(ZipsActivity activity, String query) throws Exception {
        Robolectric.buildActivity(RedirectUriReceiverActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("com.prinevia.zips://okta?" + query))).create();
        authorization.newIntent(started(intent -> isFor(intent, AuthorizationManagementActivity.class))).resume();
        activity.onNewIntent(started(intent -> isFor(intent, ZipsActivity.class)));
    }

    private static String base64(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    @Test
    public void domainSignInWithOpenIdTradesTheCodeForTheIdTokenOfTheCloudLogin() throws Exception {
        HttpsServer server = startLocator(OPENID_LOCATOR);
        List<String> exchanges = new CopyOnWriteArrayList<>();
        String[] idToken = {null};
        Logins logins = new Logins();
        BusHelper.register(logins);
        try {
            ZipsActivity activity = activationScreen();
            Uri request = openIdAuthorization(activity, server);
            assertEquals(ISSUER + "/authorize", request.buildUpon().clearQuery().build().toString());
            long now = System.currentTimeMillis() / 1000;
            idToken[0] = base64("{\"alg\":\"none\"}") + "." + base64("{\"iss\":\"" + ISSUER + "\",\"sub\":\"u1\","
                    + "\"aud\":\"c1\",\"iat\":" + now + ",\"exp\":" + (now + 3600) + ",\"nonce\":\""
                    + request.getQueryParameter("nonce") + "\",\"email\":\"user@test\"}") + ".signature";
            server.createContext("/token", exchange -> {
                exchanges.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                PinnedHttpsServer.reply(exchange, "{\"access_token\":\"access-3\",\"token_type\":\"Bearer\","
                        + "\"expires_in\":3600,\"refresh_token\":\"refresh-3\",\"id_token\":\"" + idToken[0] + "\"}");
            });

            openIdRedirect(activity, "code=code-1&state=" + request.getQueryParameter("state"));
            Console.waitFor(() -> refused(logins));
        } finally {
            server.stop(0);
            BusHelper.unregister(logins);
        }
        assertTrue(exchanges.get(0).contains("code=code-1"));
        assertEquals(idToken[0], logins.asked.get(0).getIdToken());
        assertEquals("user@test", logins.asked.get(0).getUserName());
    }

    @Test
    public void openIdRedirectWithAnErrorIsAccessDeniedAndNoLogin() throws Exception {
        HttpsServer server = startLocator(OPENID_LOCATOR);
        Logins logins = new Logins();
        BusHelper.register(logins);
        try {
            ZipsActivity activity = activationScreen();
            Uri request = openIdAuthorization(activity, server);
            openIdRedirect(activity, "error=access_denied&state=" + request.getQueryParameter("state"));
            Console.waitFor(() -> !logins.results.isEmpty());
            Console.waitFor(() -> shadowOf(Looper.getMainLooper()).isIdle());
        } finally {
            server.stop(0);
            BusHelper.unregister(logins);
        }
        assertEquals(1, logins.results.size());
        assertEquals(OAuthResultEvent.OAuthError.ACCESS_DENIED, logins.results.get(0).getError());
        assertTrue(logins.asked.isEmpty());
        assertEquals(SetUiEvent.LOGIN, BusHelper.getSticky(SetUiEvent.class));
    }

    @Test
    public void domainSignInWithPingReachesTheCloudLoginWhichRefuses() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the user signed in at the Ping server before: its tokens are in the Ping session
        context.getSharedPreferences("ping_token", Context.MODE_PRIVATE).edit()
                .putString("accessToken", "access-1").putString("idToken", "id-1").putString("refreshToken", "refresh-1")
                .putString("userName", "user@test").putLong("expiration", System.currentTimeMillis() + 3600000L).commit();
        HttpsServer server = startLocator(PING_LOCATOR);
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
            signInWithDomain(activationScreen());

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
