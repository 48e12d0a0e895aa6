/*
 * Runs a Wi-Fi scan through WifiManager and turns the results into a list of BSSID strings.
 * getBssids calls scanWifi, which registers a WifiScanReceiver, starts a scan and blocks the
 * calling thread for up to 15 seconds until the receiver signals. If the scan cannot start,
 * scanWifi falls back to the last cached scan list. The receiver and the searcher share the
 * results list and the wifiManager field.
 */
package com.prinevia.zdetection.utils;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.ConditionVariable;
import android.text.TextUtils;

import com.prinevia.zlog.ZLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WifiSearcher
{
    private final Context context;
    final WifiManager wifiManager;

    public WifiSearcher( Context context )
    {
        this.context = context;
        wifiManager = (WifiManager)context.getApplicationContext().getSystemService( Context.WIFI_SERVICE );
    }

    private List<ScanResult> scanWifi()
    {
        log( "getScanResults" );
        final ConditionVariable done = new ConditionVariable( false );

        List<ScanResult> results = new ArrayList<ScanResult>();
        // The receiver copies scan results into this list and opens the condition to end the
        // wait. It is registered before the scan starts so an early broadcast is not missed.
        WifiScanReceiver wifiReciever = new WifiScanReceiver( this, results, done );
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction( WifiManager.SCAN_RESULTS_AVAILABLE_ACTION );
        context.getApplicationContext().registerReceiver( wifiReciever, intentFilter );
        // When startScan returns false, scanWifi does not wait for a broadcast and reads the last
        // cached results instead.
        if (( wifiManager.startScan() )) {
            log( "\tScanning ..." );
            // Wait up to 15 seconds for the scan to finish.
            done.block( 1000 * 15 );
            // Unregistering after the wait stops later broadcasts from appending to the list that
            // is handed back to the caller.
            context.getApplicationContext().unregisterReceiver( wifiReciever );

        } else {
            context.getApplicationContext().unregisterReceiver( wifiReciever );
            // Clearing first drops anything the receiver added between registration and
            // unregistering, so only the cached list is returned.
            results.clear();
            // Go with the scans we have...
            List<ScanResult> cached = wifiManager.getScanResults();
            if (( cached != null ))
                results.addAll( cached );
            log( "\tUsing existing Scan list ..." );
        }
        log( "\treturning: " + results.size() );
        return results;
    }

    private static void log( String msg )
    {
        ZLog.i( "WifiSearcher", msg );
    }

    static void logScan ( String msg )
    {
        log( msg );
    }

    public List<String> getBssids( boolean upperCase )
    {
        log( "getAllBssid" );
        List<String> bssids = new ArrayList<String>();
        List<ScanResult> results = scanWifi();

        Iterator<ScanResult> it = results.iterator();
        while ( it.hasNext() ) {
            ScanResult result = it.next();
            // Null results and null or empty BSSIDs are skipped. With upperCase set, a BSSID such
            // as "aa:bb" is added as "AA:BB".
            if (( result != null )) {
                if (( !TextUtils.isEmpty( result.BSSID ) )) {
                    if (( upperCase ))
                        bssids.add( result.BSSID.toUpperCase() );
                    else
                        bssids.add( result.BSSID );
                }
            }
        }
        return bssids;
    }
}
