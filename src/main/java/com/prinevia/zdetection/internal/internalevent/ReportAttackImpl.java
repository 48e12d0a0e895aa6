/*
 * Responds to a detected attack with device-level actions: turning Wi-Fi off and remembering the
 * network's BSSID, switching Bluetooth off, killing processes by package name or PID, and routing
 * traffic through the local VPN service into either a tunnel or a sinkhole for a threat. The two
 * VPN methods share one decision. If the service is not running and either VPN consent is still
 * needed or the app is in the background, they set static flags on ZVpnService and call
 * enableLocalVpnAndAskPermission with a callback. Otherwise they start the service if needed and
 * hand the action to runOnVpnService.
 */
package com.prinevia.zdetection.internal.internalevent;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.net.wifi.WifiManager;

import com.prinevia.zdetection.WifiHelper;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.service.ZVpnService;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zlog.ZLog;

public class ReportAttackImpl extends AttackReportHandler {

    private static void logAction(String message, Object... args) {
        ZLog.i("ReportAttackImpl: " + message, args);
    }

    @Override
    void prepareReport(final Context ctx) {

        logAction("Running command: Disconnecting wifi");
        final WifiManager wifi_manager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Turns the Wi-Fi radio off entirely rather than leaving one network, and counts each
        // forced disconnect in the statistics.
        wifi_manager.setWifiEnabled(false);

        ZipsStatistics.incStat("STAT_WIFI_FORCE_DISCONNECT", 1L);

        String s_bssid = WifiHelper.getCurrentBSSID(ctx);
        // The "disconnected_wifi" preferences file maps each BSSID to true, and commit writes it
        // synchronously; a null BSSID stores nothing.
        if (s_bssid != null)
        {
            //remember the BSSID of the network that was force-disconnected
            ctx.getSharedPreferences("disconnected_wifi",0).edit().putBoolean(s_bssid, true).commit();
        }
    }

    @Override
    public void blockUnsecuredTraffic(final Context ctx, final Threat threat) {

        logAction("tunnelUnsecureTraffic for threat: " + threat.getThreatUUID());
        logAction("\tRunning: ", ZVpnService.isRunning());
        logAction("\tprepare: ", VpnService.prepare(ctx));
        logAction("\tForeground: " + ZDetectionInternal.isApplicationInForeground());

        // VpnService.prepare returns null once the user has granted VPN consent. Example: the
        // service is stopped, consent was granted and the app is in the foreground, so the else
        // branch starts the service directly. If consent is missing, or the app is in the
        // background, the permission path is taken instead.
        if(!ZVpnService.isRunning() && (VpnService.prepare(ctx)!=null || !ZDetectionInternal.isApplicationInForeground()))
        {
            // Both flags are set before the service is started, so they are already in place when
            // it comes up.
            ZVpnService.WasStartedByTunnelUnsecureTrafficAction = true;
            ZVpnService.isTunnelUnsecureTrafficEnabled = true;

            ZVpnService.enableLocalVpnAndAskPermission(ctx, new ZVpnService.VpnRunnable() {
                @Override
                public void run(ZVpnService vpnService) {
                    vpnService.enableTunnelUnsecureTraffic(threat.getThreatUUID());
                }
            }, null);
        }
        else
        {
            if(!ZVpnService.isRunning())
            {
                ZVpnService.WasStartedByTunnelUnsecureTrafficAction = true;
                ZVpnService.isTunnelUnsecureTrafficEnabled = true;

                // Consent is already granted here, so the service is started without asking; the
                // action is then queued whether or not the service was just started.
                ctx.startService(new Intent(ctx, ZVpnService.class));
            }
            ZVpnService.runOnVpnService(ctx, new TunnelUnsecureRunnable(threat));
        }
    }

    @Override
    public void onThreatDetected(final Context ctx, final Threat threat) {
        logAction("applyNetworkSinkhole for threat: " + threat.getThreatUUID());
        logAction("\tRunning: ", ZVpnService.isRunning());
        logAction("\tprepare: ", VpnService.prepare(ctx));
        logAction("\tForeground: " + ZDetectionInternal.isApplicationInForeground());

        // Takes the same decision as blockUnsecuredTraffic, but only the sinkhole flag is set, and
        // the tunnel flags are left as they are.
        if(!ZVpnService.isRunning() && (VpnService.prepare(ctx)!=null || !ZDetectionInternal.isApplicationInForeground()))
        {
            ZVpnService.WasStartedBySinkhole = true;

            ZVpnService.enableLocalVpnAndAskPermission(ctx, new ZVpnService.VpnRunnable() {
                @Override
                public void run(ZVpnService vpnService) {
                    vpnService.enableNetworkSinkhole(threat.getThreatUUID());
                }
            }, null);
        }
        else
        {
            if(!ZVpnService.isRunning())
            {
                ZVpnService.WasStartedBySinkhole = true;
                ctx.startService(new Intent(ctx, ZVpnService.class));
            }

            ZVpnService.runOnVpnService(ctx, new ZVpnService.VpnRunnable() {
                @Override
                public void run(ZVpnService vpnService) {
                    vpnService.enableNetworkSinkhole(threat.getThreatUUID());
                }
            });
        }
    }

    @Override
    void killProcess(Context ctx, String reverseDomain, int pid) {
        logAction("killProcess: " + reverseDomain);
        if(reverseDomain!=null && !reverseDomain.equals(""))
        {
            final ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            logAction("\tTrying to kill application : ", reverseDomain);
            activityManager.killBackgroundProcesses(reverseDomain);
        }

        if(pid>0)
        {
            logAction("\tTrying to kill PID : ", pid);
            android.os.Process.killProcess(pid);
        }
    }

    @Override
    void disableBluetooth() {
        logAction("Running command: Disconnecting BT");

        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if ( bluetoothAdapter == null ) {
            /* BT Not supported */
            return;
        }

        // disable is called only when the adapter reports that it is enabled.
        if ( bluetoothAdapter.isEnabled() ) {
            bluetoothAdapter.disable();
        }
    }
}
