/*
 * Activation screen where the user types a domain, and the locator manager is asked about "user@"
 * followed by that text. A loading overlay is created on the first resume and shown when the
 * button is tapped. LocatorStateEvents received while the activity is resumed show or hide it
 * again. Every event, whatever its state, ends by asking the app to schedule a state update.
 */
package com.prinevia.zips.ui.activation;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.locator.LocatorResponse;
import com.prinevia.zips.locator.LocatorStateEvent;
import com.prinevia.zips.bus.BusHelper;
import com.prinevia.zips.ui.LocatorLoadingView;

import gov.nyc.zips.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DomainActivity extends AppCompatActivity {

    private LocatorLoadingView locatorProgress;

    private void initLocator() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.z_fade_in_fast, R.anim.z_fade_out_fast);
        setContentView(R.layout.activation_domain_activity);
    }

    /**
     * With priority 1, this subscriber gets the event before subscribers with the default priority
     * 0 on the same thread mode. REQUESTING shows the spinner, while IDLE and COMPLETE hide it;
     * any other state leaves the spinner as it is.
     */
    @Subscribe(priority = 1, threadMode = ThreadMode.MAIN)
    public void onEvent(LocatorStateEvent event) {
        final String tag = "onEvent: " + event;

        final LocatorStateEvent.LocatorState locatorState = event.getState();
        final String tag2 = "\tlocatorState=" + locatorState;

        if (locatorState == LocatorStateEvent.LocatorState.REQUESTING) {
            locatorProgress.showSpinner();
        } else if (locatorState == LocatorStateEvent.LocatorState.IDLE) {
            locatorProgress.hide();
        } else if (locatorState == LocatorStateEvent.LocatorState.COMPLETE) {
            locatorProgress.hide();
            // On COMPLETE, the result is read from the manager's last response rather than from
            // the event.
            LocatorResponse response = ZipsApp.getInstance().getLocatorManager().getLastResponse();
            final String tag3 = "\tresponse=" + (response == null ? "null" : response.toString());

            if (response != null && response.isSuccess()) {
                response.getDefaultAuthMethod();
            }
        }

        ZipsApp.getInstance().scheduleStateUpdate();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The activity is unregistered on pause and registered again on resume, so locator events
        // arrive only while the screen is in front.
        BusHelper.unregister(this);

        if (isFinishing()) {
            overridePendingTransition(R.anim.z_fade_in_fast, R.anim.z_fade_out_fast);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        BusHelper.register(this);

        findViewById(R.id.locator_next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                locatorProgress.showSpinner();

                final EditText domainText = ((EditText) findViewById(R.id.locator_domain));
                // The address is "user@" followed by the typed text exactly as entered, without
                // trimming, so an empty field sends "user@".
                ZipsApp.getInstance().getLocatorManager().requestLocator2("user@" + domainText.getText().toString());
            }
        });

        initLocator();

        // Created on the first resume and kept, before any tap on the next button can use it.
        if (locatorProgress == null) {
            locatorProgress = new LocatorLoadingView(this, (ViewGroup) findViewById(android.R.id.content));
        }

        findViewById(R.id.back_arrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
