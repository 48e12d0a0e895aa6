package com.prinevia.zdetection.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.prinevia.zdetection.service.ZVpnService;
import com.prinevia.zdetection.utils.ThreadingHelper;

/**
 * Watches for a VPN of another app. checkForExternalVpn() looks once. A periodic check, started by
 * startPeriodicCheck() or enable2(), tells the ExternalVpnListener when another app's VPN comes up
 * or goes down, and the VpnStateListener the state it first sees and each change of that VPN or of
 * the engine's own (ZVpnService).
 */
public class VpnWatcher {

    public interface ExternalVpnListener {
        void onExternalVpnStarted();

        void onExternalVpnStopped();
    }

    public interface VpnStateListener {
        void onVpnStateChanged(boolean isZdefendRunning, boolean isThirdPartyVpnRunning);
    }

    private final Context context;
    private ExternalVpnListener externalVpnListener;
    private VpnStateListener vpnStateListener;
    private long periodicInterval = 30000L;
    // Bumped by every start and stop, so the checks of an earlier run end.
    private int run = 0;
    // State seen by the last check of this run; null before its first check.
    private Boolean lastExternal;
    private Boolean lastOwn;

    public VpnWatcher(Context context) {
        this.context = context;
    }

    public void setExternalVpnListener(ExternalVpnListener listener) {
        externalVpnListener = listener;
    }

    public void setVpnStateListener(VpnStateListener listener) {
        vpnStateListener = listener;
    }

    public void setPeriodicInterval(long intervalMillis) {
        periodicInterval = intervalMillis;
    }

    /**
     * Only one VPN is up at a time, so a VPN network while ZVpnService is not running is another
     * app's.
     */
    public boolean checkForExternalVpn() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return !ZVpnService.isRunning();
            }
        }
        return false;
    }

    /**
     * Checks after delayMillis, then every periodic interval until stopWatching().
     */
    public void startPeriodicCheck(long delayMillis) {
        final int current;
        synchronized (this) {
            current = ++run;
            lastExternal = null;
            lastOwn = null;
        }
        ThreadingHelper.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                if (check(current)) {
                    ThreadingHelper.getInstance().submit(this, periodicInterval);
                }
            }
        }, delayMillis);
    }

    public synchronized void stopWatching() {
        run++;
    }

    /** Watches so that the VPN policy can be applied again when no VPN is up. */
    public void enable2() {
        startPeriodicCheck(0L);
    }

    public void disable2() {
        stopWatching();
    }

    /**
     * Reports what changed since the last check of this run. Returns false once the run is over.
     */
    private boolean check(int current) {
        boolean external = checkForExternalVpn();
        boolean own = ZVpnService.isRunning();
        boolean externalChanged;
        boolean changed;
        synchronized (this) {
            if (current != run) {
                return false;
            }
            externalChanged = lastExternal != null && lastExternal != external;
            changed = lastOwn == null || lastOwn != own || lastExternal != external;
            lastExternal = external;
            lastOwn = own;
        }
        ExternalVpnListener externalListener = externalVpnListener;
        if (externalChanged && externalListener != null) {
            if (external) {
                externalListener.onExternalVpnStarted();
            } else {
                externalListener.onExternalVpnStopped();
            }
        }
        VpnStateListener stateListener = vpnStateListener;
        if (changed && stateListener != null) {
            stateListener.onVpnStateChanged(own, external);
        }
        synchronized (this) {
            return current == run;
        }
    }
}
