/*
 * Collects Wi-Fi scan results from the scan-results broadcast into a list shared with
 * WifiSearcher.scanWifi, then opens a ConditionVariable so that method's blocking wait ends.
 */
package com.prinevia.zdetection.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.ConditionVariable;

import java.util.List;

class WifiScanReceiver extends BroadcastReceiver
{
    final List<ScanResult> results;
    final ConditionVariable scanDone;
    final WifiSearcher searcher;

    WifiScanReceiver( WifiSearcher searcher, List<ScanResult> results, ConditionVariable scanDone )
    {
        this.searcher = searcher;
        this.results = results;
        this.scanDone = scanDone;
    }

    @Override
    public void onReceive( Context c, Intent intent )
    {
        WifiSearcher.logScan( "onReceive(): " + intent );

        // Get the list from the scan
        try {
            // Null or empty results return without opening the condition, so the waiting scan
            // keeps blocking until its 15-second timeout.
            if (( searcher.wifiManager.getScanResults() == null )) {
                return;
            }

            if (( searcher.wifiManager.getScanResults().size() <= 0 )) {
                return;
            }

            // Add the results ...
            results.addAll( searcher.wifiManager.getScanResults() );

            scanDone.open();

        } catch (Exception e) {
            // An exception still opens the condition so the waiting thread is released at once.
            WifiSearcher.logScan("\tException: " + e);
            scanDone.open();
        }
    }
}
