package com.prinevia.apprisk;

import static org.junit.Assert.assertEquals;

import com.prinevia.zips.Console;
import com.prinevia.PinnedHttpsServer;
import android.content.Context;

import com.prinevia.zcloud.common.Zcloud;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.apprisk.AppRisk;
import com.prinevia.zdetection.api.v1.apprisk.AppRiskLevel;
import com.prinevia.zdetection.api.v1.apprisk.AppRiskLookupResult;
import com.prinevia.zdetection.apisecurity.PinnedCertStore;
import com.prinevia.zdetection.database.ZDetectionDatabaseHelper;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ZDetectionUrls;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * An app's risk looked up through ZDetection.getAppRisks, as the app's screens do, against an HTTPS
 * server on 127.0.0.1 that stands for the console's AppRisk service.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRiskLookupTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<String> requests = new ArrayList<>();

    /** A self-signed key made by the JDK's keytool, pinned in PinnedCertStore as the console pins it. */
    private HttpsServer startServer(final String body) throws Exception {
        HttpsServer server = PinnedHttpsServer.start(folder.getRoot(), 0, "/", exchange -> {
            synchronized (requests) {
                requests.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("authorization"));
            }
            PinnedHttpsServer.reply(exchange, body);
        });
        return server;
    }

    private static AppRisk lookup(Context context, String packageName) throws Exception {
        final List<AppRisk> heard = new ArrayList<>();
        List<AppRisk> risks = ZDetection.getAppRisks(context).lookup(packageName, new AppRiskLookupResult() {
            @Override
            public void onResult(AppRisk appRisk) {
                heard.add(appRisk);
            }

            @Override
            public void onException(Exception e) {
            }
        }).get(20, TimeUnit.SECONDS);
        assertEquals(1, risks.size());
        assertEquals(risks, heard);
        return risks.get(0);
    }

    @Test
    public void lookupParsesTheServersReportAndTheCacheAnswersTheSecondTime() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // a new process of the app: no AppRisks manager made for an earlier test's application
        Field manager = ZDetectionInternal.class.getDeclaredField("appRiskManager");
        manager.setAccessible(true);
        manager.set(null, null);
        ZDetection.setAppContext(context);
        // the provider is up before the app's background threads query it, as on a device
        ZDetectionDatabaseHelper.resetGuard();
        Robolectric.buildContentProvider(ZDetectionProvider.class).create(ZDetectionProvider.getAuthority(context));
        // the console's login response and collection policy: installed apps may be looked up remotely
        Console.generalCommand(Zcloud.generic_command_names.COMMAND_LOGIN_RESPONSE, Zcloud.zGeneralCommand.newBuilder()
                .setLogin(Zcloud.zCommandLoginResponse.newBuilder().setAuthToken("token-9")));
        Console.generalCommand(Zcloud.generic_command_names.COMMAND_UPDATE_COLLECTION_POLICY,
                Zcloud.zGeneralCommand.newBuilder()
                .setUpdateCollectionPolicy(Zcloud.zCommandUpdateCollectionPolicy.newBuilder().addDataCollectionPolicy(
                        Zcloud.zCollectionPolicy.newBuilder().setCollectableMapping(1 << Zcloud.zCollectionPolicy
                                .collectables.INSTALLED_APPS.getNumber())
                                .setCollectionEventType(Zcloud.zCollectionPolicy.event_type.PERIODICALLY))));
        HttpsServer server = startServer("[{\"namespace\":\"com.example.other\",\"privacy_risk\":1},"
                + "{\"namespace\":\"com.example.risky\",\"title\":\"Risky\",\"developer\":\"Example\","
                + "\"privacy_risk\":80,\"security_risk\":40,\"security_triggers\":[3,7]}]");
        AppRisk risk;
        try {
            ZDetectionUrls.setUrl("APPRISK_URL", "https://127.0.0.1:" + server.getAddress().getPort() + "/");
            risk = lookup(context, "com.example.risky");
        } finally {
            server.stop(0);
        }
        assertEquals("[/apprisk?namespace=com.example.risky&platform=ANDROID token token-9]", requests.toString());
        assertEquals("Risky", risk.getAppLabel());
        assertEquals("Example", risk.getDeveloper());
        assertEquals(AppRiskLevel.HIGH, risk.getPrivacyRisk());
        assertEquals(AppRiskLevel.MEDIUM, risk.getSecurityRisk());
        assertEquals(40, risk.getSecurityScore());

        AppRisk cached = lookup(context, "com.example.risky");
        assertEquals(1, requests.size());
        assertEquals(risk.getReportDate(), cached.getReportDate());
        assertEquals(AppRiskLevel.HIGH, cached.getPrivacyRisk());
    }
}
