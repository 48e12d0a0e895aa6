/*
 * Screen with a VPN on/off button, a live count of gateway connections, and upgrade and
 * cancel-subscription controls. A tap on the button saves the user's choice in the
 * USER_VPN_TUNNEL_STATE stat. It then either stops the VPN or starts a local tunnel when Wi-Fi
 * looks unsecured. onResume restores the button from that stat and from whether the service is
 * running. While the fragment is resumed, a timer polls the VPN service stats once a second into
 * the counter and into gatewayUrls, and a tap on the counter lists those URLs. Billing and VPN
 * status events from the bus update the cancel button, a loading overlay and the button; they
 * arrive between onStart and onStop.
 */
package com.prinevia.zips.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;

import com.prinevia.zdetection.WifiHelper;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.service.ZVpnService;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.base.ActivityUtils;
import com.prinevia.zips.base.BaseTopBarFragment;
import com.prinevia.zips.billing.BillingState;
import com.prinevia.zips.bus.BusHelper;
import com.prinevia.zips.bus.events.SetUiEvent;
import com.prinevia.zips.bus.events.VpnStatusEvent;

import gov.nyc.zips.R;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VpnToggleFragment extends BaseTopBarFragment {

    private AppCompatImageButton vpnButton;
    private TextView stateText;
    private TextView connectionCounter;
    private LocatorLoadingView overlay;
    /**
     * Set when the user taps cancel, and never reset here, so every later onResume asks the
     * subscription manager to refresh.
     */
    private boolean cancelPending = false;

    /**
     * The button's activated flag is the only on/off record that toggleClickListener reads. The
     * label and its colour are changed together with it.
     */
    private void updateState(boolean isOn) {
        vpnButton.setActivated(isOn);
        stateText.setText(getString(isOn ? R.string.enabled : R.string.vpn_toggle_disabled_message));
        stateText.setTextColor(ContextCompat.getColor(ZipsApp.getInstance().getApplicationContext(),
                isOn ? R.color.app_primary_color : R.color.zips_white));
    }

    /**
     * The action depends on the state shown before the tap. An active button turns off, saves
     * false and stops the VPN. An inactive button turns on and saves true. It also starts the VPN,
     * but only when the service is not already running and one of two things holds: Wi-Fi is
     * connected while location permission is missing, or an unsecured-Wi-Fi threat is active.
     * Otherwise only the UI and the stat change.
     */
    private View.OnClickListener toggleClickListener = view -> {
        String tag = "onClick: " + view.isActivated();
        if (view.isActivated()) {
            updateState(false);
            ZipsStatistics.setBooleanStat("USER_VPN_TUNNEL_STATE", false);
            ZVpnService.WasStartedByUser = false;
            ZVpnService.stopVpnIfRunning(getContext());
        } else {
            updateState(true);
            ZipsStatistics.setBooleanStat("USER_VPN_TUNNEL_STATE", true);

            // start the vpn in local mode
            boolean isWifiUnsecuredMode = !ZipsApp.getInstance().hasLocationPermission() && WifiHelper.isWifiConnected(ZipsApp.getInstance().getApplicationContext());
            if ((isWifiUnsecuredMode || (ThreatUtil.getActiveThreats(ThreatType.UNSECURED_WIFI_NETWORK).size() > 0)) && !ZVpnService.isRunning()) {
                // The justification intent is passed until the STAT_VPN_JUSTIFICATION_SHOWN stat
                // reads true. After that, null is passed.
                boolean shouldJustify = !ZipsStatistics.getBooleanStat("STAT_VPN_JUSTIFICATION_SHOWN", false);
                Intent intent = shouldJustify ? ZipsApp.getInstance().getJustificationIntent() : null;

                // The lambda receives the service and turns on tunnelling of unsecured traffic,
                // with an empty string as the argument.
                ZVpnService.enableLocalVpnAndAskPermission(getContext(),
                        zVpnService -> zVpnService.enableTunnelUnsecureTraffic(""), intent);
            }
        }
    };

    /**
     * Holds the latest gateway URL list from the stats poll. It is null until a poll returns one,
     * and whenever the most recent stats lack it.
     */
    private JSONArray gatewayUrls;

    /**
     * Shows each URL as a list item, and picking any item only closes the list. Before the first
     * poll fills gatewayUrls, a tap does nothing.
     */
    private View.OnClickListener counterClickListener = view -> {
        if (gatewayUrls == null)
            return;
        CharSequence[] items = new CharSequence[gatewayUrls.length()];
        // optString turns entries that are not strings into their string form.
        for (int index = 0; index < gatewayUrls.length(); index++)
            items[index] = gatewayUrls.optString(index);

        final AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setItems(items, (dialog, which) -> dialog.dismiss());
        builder.show();
    };

    private Timer statsTimer;

    /**
     * Starts a timer that asks the VPN service for its stats 1 ms after the call and then every
     * 1000 ms. onResume calls this method and onPause stops the timer through showActionContainer,
     * so polling runs only while the fragment is resumed.
     */
    private void hideActionContainer() {
        statsTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                ZVpnService.runOnVpnService(getContext(), zVpnService -> {
                    try {
                        JSONObject obj = zVpnService.getStats();
                        final String value;
                        // When the stats lack numZGatewayConnections, the counter keeps its
                        // current text.
                        if (obj.has("numZGatewayConnections"))
                            value = Integer.toString(obj.getInt("numZGatewayConnections"));
                        else
                            value = VpnToggleFragment.this.connectionCounter.getText().toString();

                        // The task runs on the timer's thread, so the text change is posted to the
                        // view's UI thread.
                        VpnToggleFragment.this.connectionCounter.post(() -> VpnToggleFragment.this.connectionCounter.setText(value));
                        // Replaced on every poll, so a poll without latestZGatewayUrls clears the
                        // list that a counter tap would show.
                        gatewayUrls = obj.has("latestZGatewayUrls") ? obj.getJSONArray("latestZGatewayUrls") : null;
                    } catch (JSONException e) {
                        String tag = "\tException: " + e;
                    }
                });
            }
        };
        // Timer.schedule with a period uses fixed delay, so a slow run pushes the later runs back.
        statsTimer.schedule(task, 1, 1000);
    }

    /**
     * Cancels the polling timer, and purge drops the cancelled task from its queue. If no timer
     * has been created yet, this does nothing.
     */
    private void showActionContainer() {
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer.purge();
        }
    }

    @Override
    public CharSequence getTitle(Context context) {
        return context.getString(R.string.vpn_toggle_title);
    }

    @Override
    public boolean showsTopBar() {
        // The top bar shows only when the host has more than one entry on its stack.
        return ActivityUtils.getHostOrDefault().getStackSize() > 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.vpn_toggle_fragment, container, false);
        String tag = "onCreateView(): " + ActivityUtils.getHostOrDefault().getStackSize();

        vpnButton = (AppCompatImageButton) view.findViewById(R.id.vpn_button);
        vpnButton.setOnClickListener(toggleClickListener);
        stateText = (TextView) view.findViewById(R.id.vpn_state_text);

        connectionCounter = (TextView) view.findViewById(R.id.connection_counter);
        connectionCounter.setOnClickListener(counterClickListener);

        // Cancel is offered only when an upgrade is available and the subscription is cancellable.
        // Using INVISIBLE rather than GONE keeps the button's space in the layout.
        if (ZipsApp.getInstance().getSubscriptionManager().isUpgradeAvailable()) {
            view.findViewById(R.id.upgrade_button).setVisibility(View.VISIBLE);
            // Asks for the subscription UI by posting a sticky SetUiEvent on the bus.
            view.findViewById(R.id.upgrade_button).setOnClickListener(v -> BusHelper.postSticky(SetUiEvent.SUBSCRIPTION));
            if (ZipsApp.getInstance().getSubscriptionManager().isCancellable()) {
                view.findViewById(R.id.cancel_subscription).setVisibility(View.VISIBLE);
                view.findViewById(R.id.cancel_subscription).setOnClickListener(v -> {
                    // Remembered so that onResume refreshes the subscription state.
                    cancelPending = true;
                    ZipsApp.getInstance().getSubscriptionManager().cancel(true);
                });
            } else {
                view.findViewById(R.id.cancel_subscription).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.cancel_subscription).setOnClickListener(null);
            }
        } else {
            view.findViewById(R.id.upgrade_button).setVisibility(View.GONE);

            view.findViewById(R.id.cancel_subscription).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.cancel_subscription).setOnClickListener(null);
        }

        return view;
    }

    /**
     * Runs on the main thread for every billing state. It re-syncs the cancel button's visibility
     * with isCancellable, but clears the listener only when hiding the button, so the listener set
     * in onCreateView stays. When getActivity() is null, as after the fragment is detached,
     * everything is skipped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BillingState state) {
        String tag = "onEvent: " + state;
        if (getActivity() != null) {

            if (ZipsApp.getInstance().getSubscriptionManager().isCancellable()) {
                getActivity().findViewById(R.id.cancel_subscription).setVisibility(View.VISIBLE);
            } else {
                getActivity().findViewById(R.id.cancel_subscription).setVisibility(View.INVISIBLE);
                getActivity().findViewById(R.id.cancel_subscription).setOnClickListener(null);
            }

            switch (state) {
                // CANCELLING falls through to PURCHASING, so both states create the overlay on
                // first use and show its spinner. Every other state hides an existing overlay.
                case CANCELLING:
                    if (overlay == null)
                        overlay = new LocatorLoadingView(getActivity(), (ViewGroup) getView());
                case PURCHASING:
                    if (overlay == null)
                        overlay = new LocatorLoadingView(getActivity(), (ViewGroup) getView());
                    overlay.showSpinner();
                    break;
                default:
                    if (overlay != null) {
                        overlay.hide();
                    }
                    break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(VpnStatusEvent event) {
        String tag = "onEvent: " + event.toString();
        // An active VPN turns the button on and reapplies unsecured-traffic tunnelling on the
        // running service. An inactive one only turns the button off.
        if (event.isActive()) {
            updateState(true);

            ZVpnService.runOnVpnService(getContext(), zVpnService -> zVpnService.enableTunnelUnsecureTraffic(""));
        } else {
            updateState(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the stats polling that onResume started.
        showActionContainer();
    }

    @Override
    public void onResume() {
        // Each resume after a cancel tap refreshes the subscription manager before anything else
        // runs.
        super.onResume();
        if (cancelPending) {
            ZipsApp.getInstance().getSubscriptionManager().refresh();
        }
        hideActionContainer();
        // Defaults to true, so before the user has ever toggled, the button shows on. It shows off
        // only when the service is stopped and the saved choice is off. A running service always
        // shows on, even if the saved choice is off.
        boolean tunnelState = ZipsStatistics.getBooleanStat("USER_VPN_TUNNEL_STATE", true);
        if (!ZVpnService.isRunning() && !tunnelState) {
            updateState(false);
        } else {
            updateState(true);

            // Tunnelling is reapplied only on a running service. The saved choice alone never
            // starts the VPN here.
            if (ZVpnService.isRunning()) {
                ZVpnService.runOnVpnService(getContext(), zVpnService -> zVpnService.enableTunnelUnsecureTraffic(""));
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration spans onStart to onStop, so the two onEvent handlers run only while the
        // fragment is started.
        BusHelper.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        BusHelper.unregister(this);
    }
}
