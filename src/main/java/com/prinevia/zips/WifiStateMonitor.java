/*
 * Watches Wi-Fi network and radio state broadcasts and reduces each burst of them to one
 * ConnectivityEvent, posted five seconds after the last broadcast. register must be called to
 * start listening. ThreatEventHandler turns that event into a threat refresh.
 */
package com.prinevia.zips;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.prinevia.zips.bus.BusHelper;
import com.prinevia.zips.bus.events.ConnectivityEvent;

import java.util.concurrent.TimeUnit;

class WifiStateMonitor {

    /**
     * Bound to the constructing thread's Looper, so the delayed post runs on that thread.
     */
    private final Handler handler = new Handler();
    private boolean registered = false;
    private final long delayMillis = TimeUnit.SECONDS.toMillis(5);
    private Context context;

    WifiStateMonitor(Context context) {
        this.context = context;
    }

    // Debug logging, stripped in this build
    private static void log(String message, Object... args) {
    }

    void register() {
        // The flag keeps repeated register calls from adding the same receiver twice.
        if (!registered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            context.registerReceiver(wifiReceiver,intentFilter);
        }
        registered = true;
    }

    boolean isRegistered() {
        return registered;
    }

    private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        private final Runnable refreshTask = new Runnable() {
            @Override
            public void run() {
                BusHelper.post(ConnectivityEvent.create());
            }
        };

        @Override
        public void onReceive(Context context, Intent intent) {
            log("onReceive: " + intent);
            // this is called multiple times, handler is used to act only once
            handler.removeCallbacks(refreshTask);
            // Each broadcast restarts the five-second wait: broadcasts at 0 s, 2 s and 3 s give
            // one ConnectivityEvent at 8 s.
            handler.postDelayed(refreshTask,delayMillis);

        }
    };
}
