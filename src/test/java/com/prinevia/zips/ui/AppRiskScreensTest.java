package com.prinevia.zips.ui;

import com.prinevia.PinnedHttpsServer;
import com.prinevia.zips.Console;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prinevia.apprisk.AppRiskImpl;
import com.prinevia.apprisk.cache.LookupCache;
import com.prinevia.zdetection.SignatureHelper;
import com.prinevia.zdetection.api.v1.apprisk.AppRiskLevel;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ZDetectionUrls;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.apprisk.AppRisk;
import com.prinevia.zdetection.api.v1.apprisk.AppRiskLookupResult;
import com.prinevia.zips.ZipsActivity;
import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.network2.PreferenceStore;
import com.prinevia.zips.ui.apprisk.AppReportActivity;
import com.prinevia.zips.bus.BusHelper;
import com.prinevia.zips.bus.events.SetUiEvent;
import com.sun.net.httpserver.HttpsServer;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;


import gov.nyc.zips.R;

/**
 * App risk screens: the lookup list (SetUiEvent.APP_LOOKUP, as the dashboard's Apps tile posts it), its
 * detail and AppReportActivity. The risk data comes from the engine's lookup against an app-risk server on
 * 127.0.0.1 that the APPRISK_URL setting points at.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRiskScreensTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpsServer server;

    /** The bus is one for the process: the screens these tests leave on it are not replayed in later tests. */
    @After
    public void clearStickyEvents() {
        EventBus.getDefault().removeAllStickyEvents();
        if (server != null) server.stop(0);
    }


    private static void install(String packageName, String label) {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.lastUpdateTime = System.currentTimeMillis();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context.getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    /** The app-risk server: a lookup (namespace=) answers that app's report, a search (q=) one store app. */
    private void startServer() throws Exception {
        server = PinnedHttpsServer.start(folder.getRoot(), 0, "/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String body = "[]";
            if (query.contains("namespace=com.example.maps")) {
                body = "[{\"namespace\":\"com.example.maps\",\"title\":\"Maps\",\"developer\":\"Maps Inc\","
                        + "\"privacy_risk\":80,\"security_risk\":50,\"privacy_triggers\":[1,2],\"security_triggers\":[3]}]";
            } else if (query.contains("namespace=com.example.notes")) {
                body = "[{\"namespace\":\"com.example.notes\",\"title\":\"Notes\",\"privacy_risk\":10,\"security_risk\":5}]";
            } else if (query.contains("q=")) {
                body = "[{\"namespace\":\"com.example.mapsstore\",\"title\":\"Maps Store\",\"privacy_risk\":40,\"security_risk\":40}]";
            }
            PinnedHttpsServer.reply(exchange, body);
        });
        ZDetectionUrls.setUrl("APPRISK_URL", "https://127.0.0.1:" + server.getAddress().getPort() + "/");
        ZipsStatistics.setBooleanStat("STAT_APPRISK_ENABLED", true);
        ZipsStatistics.setBooleanStat("STAT_BLOCK_REMOTE_SCAN", false);
    }



    private static List<String> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> found = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) found.add(String.join(" | ", Screens.texts(list.getChildAt(i))));
        return found;
    }

    @Test
    public void lookupListShowsInstalledAppsWithTheirRiskAndOpensTheDetail() throws Exception {
        install("com.example.maps", "Maps");
        install("com.example.notes", "Notes");
        startServer();
        ZipsStatistics.setStat("STAT_MALWARE_DATE", System.currentTimeMillis());
        Console.logIn("console-token");
        ZipsActivity activity = Robolectric.buildActivity(ZipsActivity.class).setup().get();
        Screens.idle(); // the first screen is up before the test navigates
        BusHelper.postSticky(SetUiEvent.APP_LOOKUP);
        Screens.idle();
        RecyclerView list = activity.findViewById(R.id.privacy_app_list);
        assertEquals(Arrays.asList("Installed apps | Apps on this device", "Maps | Security concerns, Privacy concerns", "Notes", "Security"),
                rows(list));

        // the search field filters the list and asks the server for other apps; clearing it restores the list
        EditText search = activity.findViewById(R.id.apprisk_search_input);
        search.setText("map");
        Screens.idle();
        assertEquals(Arrays.asList("Installed apps | Apps on this device", "Maps | Security concerns, Privacy concerns",
                "Search results | Apps that match your search", "Maps Store | Security concerns, Privacy concerns"), rows(list));
        activity.findViewById(R.id.apprisk_search_clear).performClick();
        Screens.idle();
        assertEquals(4, rows(list).size());

        // tapping an app opens its detail with the privacy and security reasons
        list.getChildAt(1).findViewById(R.id.app_view_container).performClick();
        Screens.idle();
        List<String> detail = Screens.texts(activity.findViewById(R.id.main_container));
        assertTrue(detail.toString(), detail.containsAll(Arrays.asList("Maps", "Maps Inc", "2 privacy issues", "1 security issues")));
        assertEquals(2, ((TextView) activity.findViewById(R.id.privacy_items).findViewById(R.id.expandable_text))
                .getText().toString().split("\n").length);
    }

    @Test
    public void appReportListsAppsWithNewReportsAndMarksThemViewed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        install("com.example.maps", "Maps");
        startServer();
        Console.logIn("console-token");
        // the reports were last viewed yesterday; the engine then looks up the newly installed app's report
        PreferenceStore.putLongPref("APP_RISK_SHOWN_DATE", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1));
        final CountDownLatch looked = new CountDownLatch(1);
        ZDetection.getAppRisks(context).lookup("com.example.maps", new AppRiskLookupResult() {
            @Override
            public void onResult(AppRisk risk) {
                looked.countDown();
            }

            @Override
            public void onException(Exception e) {
            }
        });
        assertTrue(looked.await(10, TimeUnit.SECONDS));
        assertEquals(1, ZipsApp.getInstance().getAppRiskManager().getNewlyUpdatedRiskyApps().size());

        // the report notification opens AppReportActivity
        AppReportActivity report = Robolectric.buildActivity(AppReportActivity.class,
                new Intent(context, AppReportActivity.class)).setup().get();
        Screens.idle();
        RecyclerView list = report.findViewById(R.id.privacy_app_list);
        assertEquals(Arrays.asList("App reports | 1 apps with new risk reports", "Maps | Security concerns, Privacy concerns"), rows(list));
        assertTrue(ZipsApp.getInstance().getAppRiskManager().getNewlyUpdatedRiskyApps().isEmpty());

        // tapping the app opens its own report
        list.getChildAt(1).findViewById(R.id.app_view_container).performClick();
        Intent next = shadowOf(report).getNextStartedActivity();
        assertEquals("com.example.maps", next.getStringExtra("package"));
        AppReportActivity single = Robolectric.buildActivity(AppReportActivity.class, next).setup().get();
        Screens.idle();
        assertTrue(Screens.texts(single.getWindow().getDecorView()).contains("2 privacy issues"));
    }

    @Test
    public void singleReportClosesWhenItsLookupFails() throws Exception {
        install("com.example.offline", "Offline");
        startServer();
        // the app-risk server can't be reached
        server.stop(0);
        server = null;
        Console.logIn("console-token");
        AppReportActivity single = Robolectric.buildActivity(AppReportActivity.class, new Intent(RuntimeEnvironment
                .getApplication(), AppReportActivity.class).putExtra("package", "com.example.offline")).setup().get();
        Console.waitFor(single::isFinishing);
    }

    @Test
    public void failedSearchTakesItsSpinnerAway() throws Exception {
        startServer();
        server.stop(0);
        server = null;
        ZipsStatistics.setStat("STAT_MALWARE_DATE", System.currentTimeMillis());
        Console.logIn("console-token");
        ZipsActivity activity = Robolectric.buildActivity(ZipsActivity.class).setup().get();
        Screens.idle();
        BusHelper.postSticky(SetUiEvent.APP_LOOKUP);
        Screens.idle();
        ((EditText) activity.findViewById(R.id.apprisk_search_input)).setText("map");
        Screens.idle();
        // the search showed the spinner and asked the server
        View spinner = activity.getCurrentFragment().getView().findViewById(R.id.activation_spinner_container);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        Console.waitFor(() -> !spinner.isShown());
    }

    /** A report as the app-risk server sends it. */
    private static AppRisk report(String packageName, int risk) throws Exception {
        return AppRiskImpl.fromJson(new JSONObject().put("namespace", packageName).put("privacy_risk", risk).put("security_risk", risk));
    }

    @Test
    public void cachedReportsFollowTheAppsUpdateAcrossARestartAndItsTrust() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // a new process of the app: no AppRisks manager made for an earlier test's application
        Field manager = ZDetectionInternal.class.getDeclaredField("appRiskManager");
        manager.setAccessible(true);
        manager.set(null, null);
        install("com.example.partner", "Partner");
        Console.logIn("console-token");
        LookupCache.forPackage(context, "com.example.partner").save(report("com.example.partner", 10));
        // the app is updated and its new report is stored; a new process reads the reports from disk
        LookupCache.forPackage(context, "com.example.partner").save(report("com.example.partner", 80));
        LookupCache.clearAll();
        assertEquals(AppRiskLevel.HIGH, ZDetectionInternal.getAppRiskManager(context).getCached("com.example.partner").getPrivacyRisk());

        // the app is then signed like this one, so it is trusted and no longer holds the overall level up
        Signature signature = new Signature("0304");
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures = new Signature[] {signature};
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo("com.example.partner").signatures = new Signature[] {signature};
        SignatureHelper.INSTANCE.refresh2(context);
        ZDetectionInternal.getAppRiskManager(context).processWhitelistChange();
        assertEquals(AppRiskLevel.TRUSTED, ZDetectionInternal.getAppRiskManager(context).getCached("com.example.partner").getPrivacyRisk());
        assertEquals(AppRiskLevel.LOW, ZDetectionInternal.getAppRiskManager(context).getOverallRiskLevel());
    }
}
