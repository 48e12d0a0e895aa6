package com.prinevia.zips.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zips.Console;
import com.prinevia.zips.ThreatEventHandler;
import com.prinevia.zips.ZipsActivity;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import gov.nyc.zips.R;

/**
 * What the screen tests share: the console's commands, the engine's report-attack events, the app's
 * start and waits for the screens that fill on other threads.
 */
class Screens {

    /** A fresh bus state and the console's answer to an earlier login, so the app starts logged in. */
    static void loggedIn() throws Exception {
        EventBus.getDefault().removeAllStickyEvents();
        // The applications of earlier tests stay on the bus (Robolectric does not end them); their
        // threat handlers would post the threat states of other databases.
        Field subscribers = EventBus.class.getDeclaredField("typesBySubscriber");
        subscribers.setAccessible(true);
        Field context = ThreatEventHandler.class.getDeclaredField("context");
        context.setAccessible(true);
        for (Object subscriber : ((Map<?, ?>) subscribers.get(EventBus.getDefault())).keySet().toArray()) {
            if (subscriber instanceof ThreatEventHandler && context.get(subscriber) != RuntimeEnvironment.getApplication()) {
                EventBus.getDefault().unregister(subscriber);
            }
        }
        ZDetectionInternal.setAppContext(RuntimeEnvironment.getApplication());
        Console.loginResponse("token");
    }

    /** The console's threat response matrix, collecting the given threat types. */
    static void collect(ThreatType... types) {
        ZipsZcloud.TRMUpdate.Builder trm = ZipsZcloud.TRMUpdate.newBuilder();
        for (ThreatType type : types) {
            trm.addThreatCollect(ZipsZcloud.ThreatCollect.newBuilder().setThreat(type.getValue()).setCollect(true));
        }
        Console.zipsCommand(ZipsZcloud.zips_command_names.COMMAND_SET_THREAT_RESPONSE,
                ZipsZcloud.zIPSCommand.newBuilder().setTrmUpdate(trm));
    }

    /** A detected threat whose response matrix row asks to alert the user. */
    static ZipsZcloud.zEventThreatDetected.Builder threat(ThreatType type) {
        return ZipsZcloud.zEventThreatDetected.newBuilder().setType(type.getValue())
                .addResponses(ZipsZcloud.response_type.ALERT_USER);
    }

    /** Connects the device to a Wi-Fi network (and not to mobile data). */
    static WifiManager connectWifi(String ssid, String bssid, String ip) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(wifi).setConnectionInfo(info);
        return wifi;
    }

    /** Launches the app and accepts the EULA; the logged-in app goes on to the dashboard. */
    static ActivityController<ZipsActivity> start() {
        ActivityController<ZipsActivity> app = Robolectric.buildActivity(ZipsActivity.class).setup();
        ShadowLooper.idleMainLooper();
        app.get().findViewById(R.id.eula_accept).performClick();
        ShadowLooper.idleMainLooper();
        return app;
    }

    /**
     * The bus outlives the test: the paused screens leave it, their threads finish what they post
     * while the screens are still attached, and then the activity goes.
     */
    static void stop(ActivityController<ZipsActivity> app) throws InterruptedException {
        if (app != null) {
            app.pause();
            for (int i = 0; i < 25; i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            app.stop().destroy();
        }
    }

    /** Waits for the screens' threads, with the clock running for their animations. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000L;
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        assertTrue(condition.call());
    }

    /** The dialog the activity shows. */
    static Dialog dialogOf(Activity activity) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (((ContextWrapper) dialog.getContext()).getBaseContext() == activity && dialog.isShowing()) {
                return dialog;
            }
        }
        return null;
    }

    /** The last activity started with this action. */
    static Intent started(String action) {
        Intent found = null;
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    /** The text of a view in a row, empty while the row is not there. */
    static String text(View root, int rowId, int textId) {
        View row = root.findViewById(rowId);
        return row == null ? "" : ((TextView) row.findViewById(textId)).getText().toString();
    }

    /** Lets the screens' threads run for a second, with the UI thread's tasks and delays. */
    static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        }
    }

    /** The texts the view shows, in layout order. */
    static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return found;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }
}
