package com.prinevia.zips.ui;

import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.ZVpnCallback;
import com.prinevia.zdetection.service.ZVpnService;
import com.prinevia.zdetection.utils.VpnUtil;

import gov.nyc.zips.R;

/**
 * This activity is for starting the VPN.
 * 
 * After the VPN start is initiated, this activity will listen for the on VPN
 * started and end the activity.
 *
 */
public class StartVpnActivity extends AppCompatActivity {

    private ZVpnCallback mVpnCallback;

    /**
     * Does nothing; every log call here is discarded.
     */
    static void log(String msg){
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dormancy_start);
        // Zero-length transition, so the screen appears without animation.
        overridePendingTransition(0, 0);
        log("onCreate: SDK_INT=" + Build.VERSION.SDK_INT);
    }
    /**
     * Listen for the VPN started.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The VPN is already up, so there is nothing to wait for.
        if(ZVpnService.isRunning()){
            finish();
        } else {
            // The callback is registered on every resume while the VPN is down, replacing any
            // earlier one. It finishes the activity on start.
            if (mVpnCallback != null) {
                ZDetectionInternal.removeZVpnCallback(mVpnCallback);
            }
            mVpnCallback = new ZVpnCallback() {
                @Override
                public void onVpnStarted() {
                    log("onVpnStarted()");
                    // Unregisters itself so the service no longer holds this activity after it
                    // finishes.
                    ZDetectionInternal.removeZVpnCallback(this);
                    finish();
                }

                @Override
                public void onVpnStopped() {
                    // ignore
                }

                @Override
                public void onExternalVpnStarted() {
                    // ignore
                }

                @Override
                public void onExternalVpnStopped() {
                    // ignore
                }
            };
            ZDetectionInternal.addZVpnCallback(mVpnCallback);

            if(VpnUtil.shouldBeRunning()){
                // the VPN should be running
                VpnUtil.applyPolicy(getApplicationContext());
            } else {
                // otherwise enable the local VPN and ask for permission
                ZVpnService.enableLocalVpnAndAskPermission(getApplicationContext(), null, null);
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (mVpnCallback != null) {
            ZDetectionInternal.removeZVpnCallback(mVpnCallback);
            mVpnCallback = null;
        }
        super.onDestroy();
    }
}
