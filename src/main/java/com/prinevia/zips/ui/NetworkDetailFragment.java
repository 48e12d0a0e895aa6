/*
 * Fills a network detail screen with the Wi-Fi name, IP, gateway, SSID, BSSID and security
 * capabilities, a status shield, a recommendation from the most severe active network threat, and
 * a disconnect button. onCreateView binds the views and fills the Wi-Fi fields once. Between
 * onResume and onPause the fragment is registered on the event bus, and sticky ThreatEvent and
 * ConnectivityEvent deliveries on the main thread refresh the threat status, the Wi-Fi fields or
 * both. Each refresh ends with updateContentDescriptions, which copies the current field texts
 * into the row descriptions read by screen readers, so it must run after the texts change.
 */
package com.prinevia.zips.ui;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.ChromeUtil;
import com.prinevia.zips.ThreatState;
import com.prinevia.zips.base.ActivityUtils;
import com.prinevia.zips.base.BaseTopBarFragment;
import com.prinevia.zips.bus.BusHelper;
import com.prinevia.zips.bus.events.ConnectivityEvent;
import com.prinevia.zips.bus.events.ThreatEvent;
import com.prinevia.zips.ui.util.NetworkStatus;
import com.prinevia.zips.ui.util.ShieldStatusView;

import gov.nyc.zips.R;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shows details and threat status of the current network connection.
 */
public class NetworkDetailFragment extends BaseTopBarFragment {

    /**
     * Wraps the status_container view; updateThreatStatus pushes severity, scope status and detail
     * into it.
     */
    private ShieldStatusView mStatusController;
    private View mActionContainer;
    private TextView mTextName;
    private ImageView mStatusImage;
    private TextView mTextRecommendations;

    private TextView mNetworkIpTextview;
    private TextView mGatewayTextView;
    private TextView mSSIDTextView;
    private TextView mBSSIDTextView;
    private TextView mEncryptionTextView;

    /**
     * Used only by disconnectListener; updateWifiDetails looks up its own WifiManager on each
     * call.
     */
    private WifiManager mWifiManager;
    private View mDisconnectButton;


    public NetworkDetailFragment() {
    }

    @Override
    public CharSequence getTitle(Context context) {
        return context.getString(R.string.network_safety);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.detail_network, container, false);
        mActionContainer = v.findViewById(R.id.network_recommendation_container);
        mStatusController = new ShieldStatusView(v.findViewById(R.id.status_container));
        mStatusController.postVisibility(true);
        // The status shield is hidden when the host shows the dashboard beside this screen.
        mStatusController.setVisible(!ActivityUtils.getHostOrDefault().hasFragment());

        mTextName = (TextView) v.findViewById(R.id.network_text_name);
        mNetworkIpTextview = (TextView) v.findViewById(R.id.network_detail_ip);
        mGatewayTextView = (TextView) v.findViewById(R.id.network_detail_gateway);
        mSSIDTextView = (TextView) v.findViewById(R.id.network_detail_ssid);
        mBSSIDTextView = (TextView) v.findViewById(R.id.network_detail_bssid);
        mEncryptionTextView = (TextView) v.findViewById(R.id.network_detail_encryption);
        mStatusImage = (ImageView) v.findViewById(R.id.network_image);
        mTextRecommendations = (TextView) v.findViewById(R.id.network_detail_recommendations_text);
        mDisconnectButton = v.findViewById(R.id.network_disconnect_button);
        // The same listener is detached or reattached by updateWifiDetails depending on the
        // connection type.
        mDisconnectButton.setOnClickListener(disconnectListener);
        mWifiManager = (WifiManager) v.getContext()
            .getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Only the Wi-Fi fields are filled here; the threat status waits for the sticky
        // ThreatEvent that arrives once onResume registers the fragment.
        updateWifiDetails(v);
        if (ChromeUtil.isChromeOs(getContext())) {
            v.findViewById(R.id.ip_container).setVisibility(View.GONE);
            v.findViewById(R.id.gateway_container).setVisibility(View.GONE);
        }
        return v;
    }

    /**
     * Has three states. When NetworkStatus.isWifiConnected() is true, the network fields are
     * filled and disconnect is enabled. Otherwise, if isMobileConnected() is true, every field shows
     * no_wifi_connection and disconnect is disabled. In any other case every field shows
     * no_connectivity.
     */
    private void updateWifiDetails(View v) {
        // getView() returns null before onCreateView or after the view is destroyed, and the event
        // handlers pass it straight in.
        if (v == null ) {
            return;
        }
        WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(
            Context.WIFI_SERVICE);
        // Formatter.formatIpAddress reads the int lowest byte first, so a gateway of 0x0101A8C0
        // gives 192.168.1.1. A missing DhcpInfo or a gateway of 0 shows the connection status text
        // instead. The value is computed before the branch but only displayed in the Wi-Fi case.
        String gatewayIp = (wifiManager.getDhcpInfo() == null
            || wifiManager.getDhcpInfo().gateway == 0) ?
            NetworkStatus.getConnectionStatusText() :
            Formatter.formatIpAddress(wifiManager.getDhcpInfo().gateway);

        if (NetworkStatus.isWifiConnected()) {
            String name = NetworkStatus.getSsidOrStatus();
            // An empty SSID, or one equal to the localized unknown string, is replaced in the
            // title by the IP text.
            if (TextUtils.isEmpty(name) || TextUtils.equals(name, getString(R.string.unknown))) {
                mTextName.setText(NetworkStatus.getIpOrStatus());
            } else {
                mTextName.setText(name);

            }
            mSSIDTextView.setText(NetworkStatus.getSsidOrStatus());
            mBSSIDTextView.setText(NetworkStatus.getBssidOrStatus());
            mBSSIDTextView.setText(NetworkStatus.getBssidOrStatus());
            mNetworkIpTextview.setText(NetworkStatus.getIpOrStatus());
            mGatewayTextView.setText(gatewayIp);
            // Cleared first so the length check after the scan loop can tell whether any matching
            // scan result supplied capabilities.
            mEncryptionTextView.setText(null);

            try {
                // The connected access point is found by comparing its BSSID with each scan
                // result, and the capabilities string of a matching entry is shown. If several
                // entries match, the last non-empty one wins. Any exception from this lookup is
                // swallowed, which leaves the field empty so it falls back to unknown below.
                List<ScanResult> scanResults = wifiManager.getScanResults();
                WifiInfo info = wifiManager.getConnectionInfo();
                if (scanResults != null && info != null && scanResults.size() > 0) {
                    String bssid = info.getBSSID();
                    if (bssid != null) {
                        for (ScanResult scanResult : scanResults) {
                            if (bssid.equals(scanResult.BSSID)) {
                                if (scanResult.capabilities != null && scanResult.capabilities.length() > 0) {
                                    mEncryptionTextView.setText(scanResult.capabilities);
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                String info = "\tException: " + ex;
            }
            if (mEncryptionTextView.getText().length() == 0) {
                mEncryptionTextView.setText(R.string.unknown);
            }
            // Reattached here because the other two branches remove the listener and disable the
            // button.
            mDisconnectButton.setOnClickListener(disconnectListener);
            mDisconnectButton.setEnabled(true);
        } else if (NetworkStatus.isMobileConnected()) {
            mTextName.setText(R.string.no_wifi_connection);
            mSSIDTextView.setText(R.string.no_wifi_connection);
            mBSSIDTextView.setText(R.string.no_wifi_connection);
            mNetworkIpTextview.setText(R.string.no_wifi_connection);
            mGatewayTextView.setText(R.string.no_wifi_connection);
            mEncryptionTextView.setText(R.string.no_wifi_connection);
            mDisconnectButton.setOnClickListener(null);
            mDisconnectButton.setEnabled(false);
        } else {
            mDisconnectButton.setOnClickListener(null);
            mDisconnectButton.setEnabled(false);
            mTextName.setText(R.string.no_connectivity);
            mSSIDTextView.setText(R.string.no_connectivity);
            mBSSIDTextView.setText(R.string.no_connectivity);
            mNetworkIpTextview.setText(R.string.no_connectivity);
            mGatewayTextView.setText(R.string.no_connectivity);
            mEncryptionTextView.setText(R.string.no_connectivity);
        }
    }

    private void updateThreatStatus(View v, ThreatState ts) {
        Threat bestThreat = null;

        String info = "  updateWifiThreatStatus: " + ts;

        // Threats are only searched when the summary reports an active critical or elevated
        // threat; otherwise the recommendation area is hidden and its text cleared.
        if (ts.getSummary().hasActiveCriticalThreat() || ts.getSummary().hasActiveElevatedThreat()) {
            // find the threat to render
            for (Threat threat : ThreatUtil.getAllNetworkThreats()) {
                // Keeps the unmitigated threat with the highest severity ordinal, with the later
                // attack time breaking ties. Example: A (ordinal 2, time 100), B (ordinal 2, time
                // 200) and a mitigated C (ordinal 3) give B, since C is skipped and B is newer
                // than A.
                if (!threat.isMitigated()) {
                    if (bestThreat == null) {
                        bestThreat = threat;
                    } else {
                        if (threat.getThreatSeverity().ordinal() > bestThreat.getThreatSeverity().ordinal()) {
                            bestThreat = threat;
                        } else if (threat.getThreatSeverity() == bestThreat.getThreatSeverity()) {
                            if (threat.getAttackTime() > bestThreat.getAttackTime()) {
                                bestThreat = threat;
                            }
                        }
                    }
                }
            }
            if (bestThreat != null) {
                mActionContainer.setVisibility(View.VISIBLE);
                // The summary holds HTML, so Html.fromHtml renders it; the container's content
                // description then copies the rendered text for screen readers.
                mTextRecommendations.setText(
                    Html.fromHtml(bestThreat.getHumanThreatSummary().toString())
                );
                mStatusController.setSeverity(bestThreat.getThreatSeverity());

                mActionContainer.setContentDescription(mTextRecommendations.getText());
            }
        } else {
            mActionContainer.setVisibility(View.GONE);
            mStatusImage.setImageResource(R.drawable.ic_network_normal);
            mTextRecommendations.setText("");
            mTextRecommendations.setOnClickListener(null);
        }
        // Scope status and detail are applied in both branches, so the shield reflects the latest
        // ThreatState either way.
        mStatusController.setScopeStatus(ShieldStatusView.ShieldScope.NETWORK, ts);
        mStatusController.setStatusDetail2(ShieldStatusView.ShieldScope.NETWORK, ts);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register call in onResume, so bus events reach the fragment only while it
        // is resumed.
        BusHelper.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            updateContentDescriptions(getView());
        }
        // Re-applies the last sticky ThreatEvent. The register call below then delivers the sticky
        // events again, so the threat status is refreshed twice on resume.
        hideActionContainer();
        BusHelper.register(this);
    }

    /**
     * As a sticky subscriber it receives the most recent ThreatEvent on registration, on the main
     * thread so views can be changed directly.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(ThreatEvent event) {
        String info = "onEvent:" + event.toString();

        updateThreatStatus(getView(), event.getThreatState());
        updateContentDescriptions(getView());
    }

    /**
     * Called when connectivity changes.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectivityEvent event) {
        String info = "onEvent:" + event.toString();

        // Connectivity changes can change the network threats shown, so the threat status is
        // redrawn from the last sticky ThreatEvent when one has been posted; the Wi-Fi fields are
        // refreshed in every case.
        ThreatEvent threatEvent = BusHelper.getSticky(ThreatEvent.class);

        if (threatEvent != null) {
            updateThreatStatus(getView(), threatEvent.getThreatState());
        }
        updateWifiDetails(getView());
        updateContentDescriptions(getView());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        String info = "onHiddenChanged() hidden=" + hidden;

        // Becoming visible again re-applies the last threat state, which may have changed while
        // the fragment was hidden.
        if (!hidden) {
            hideActionContainer();
        }
    }

    /**
     * Each row description is its label, some spaces and the current field text, so a screen
     * reader reads the row as one item; rows missing from the layout are skipped.
     */
    private void updateContentDescriptions(View v) {
        View ip = v.findViewById(R.id.ip_container);
        if (ip != null) {
            ip.setContentDescription(getString(R.string.ip) + "   " + mNetworkIpTextview.getText());
        }

        View gateway = v.findViewById(R.id.gateway_container);
        if (gateway != null) {
            gateway.setContentDescription(getString(R.string.gateway) + "   " + mGatewayTextView.getText());
        }

        View ssid = v.findViewById(R.id.ssid_container);
        if (ssid != null) {
            ssid.setContentDescription(getString(R.string.ssid) + "  " + mSSIDTextView.getText());
        }

        View bssid = v.findViewById(R.id.bssid_container);
        if (bssid != null) {
            bssid.setContentDescription(getString(R.string.bssid) + "  " + mBSSIDTextView.getText());
        }

        View encryption = v.findViewById(R.id.encryption_container);
        if (encryption != null) {
            encryption.setContentDescription(getString(R.string.encryption) + "  " + mEncryptionTextView.getText());
        }

        View permissionStatus = v.findViewById(R.id.protection_enabled_container);
        if (permissionStatus != null) {
            // The protection text is read from the view, since the fragment holds no field for it.
            TextView status = (TextView) v.findViewById(R.id.network_detail_protection_text);
            permissionStatus.setContentDescription(getString(R.string.network_protection) + "   " + status.getText());
        }

        View networkName = v.findViewById(R.id.network_name_container);
        if (networkName != null) {
            networkName.setContentDescription(getString(R.string.ssid) + "  " + mTextName.getText());
        }
    }


    /**
     * When turning Wi-Fi off succeeds, the button is disabled. When setWifiEnabled returns false,
     * the system internet connectivity panel is opened so the user can disconnect there.
     */
    private final View.OnClickListener disconnectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mWifiManager.setWifiEnabled(false)) {
                mDisconnectButton.setEnabled(false);
            } else {
                Intent intent = new Intent(android.provider.Settings.Panel.ACTION_INTERNET_CONNECTIVITY);
                startActivity(intent);
            }
        }
    };

    /**
     * Reruns updateThreatStatus with the last sticky threat state, which hides the recommendation
     * container when no critical or elevated threat is active. It does nothing if no ThreatEvent
     * has been posted yet.
     */
    private void hideActionContainer() {
        ThreatEvent event = BusHelper.getSticky(ThreatEvent.class);
        if (event != null) {
            ThreatState threatState = event.getThreatState();
            updateThreatStatus(getView(), threatState);
        }
    }
}
