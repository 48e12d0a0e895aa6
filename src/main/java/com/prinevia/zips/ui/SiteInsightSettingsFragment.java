/*
 * Drives a settings screen that lets the user check a typed link, clear the list of trusted sites,
 * and turn continuous protection (the local VPN) on or off, with the visible rows chosen from
 * boolean flags in ZipsStatistics. onCreateView binds the views and wires the listeners. refreshUi
 * then recomputes the switch, the connection counter, the trusted-site list and the detail text,
 * and runs on resume, on every VpnStatusEvent, and when the phishing download date stat changes.
 * Between onStart and onStop the fragment is on the event bus and may run a ten-second timer that
 * polls the VPN service for its connection count. The switch listener starts, reloads or stops the
 * service, and puts the switch back when the rules refuse the change.
 */
package com.prinevia.zips.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.SwitchCompat;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.service.ZVpnService;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.VpnUtil;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.base.ActivityUtils;
import com.prinevia.zips.base.BaseTopBarFragment;
import com.prinevia.zips.bus.BusHelper;
import com.prinevia.zips.bus.events.VpnStatusEvent;
import com.prinevia.zips.bus.events.ZipsStatisticsEvent;
import com.prinevia.zips.insight.SIUrlCheckActivity;
import com.prinevia.zips.network.TutorialManager;
import com.prinevia.zips.network.TutorialType;
import com.prinevia.zips.ui.util.AppUtils;
import com.prinevia.zips.ui.util.InstallerPreferences;
import com.prinevia.zips.ui.util.UrlHelper;

import gov.nyc.zips.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Site Insight Settings Fragment shows all the Options related to Site Insight feature.
 */
public class SiteInsightSettingsFragment extends BaseTopBarFragment {

    private EditText checkEntry;
    private View continuousProtectionContainer;
    private SwitchCompat continuousProtectionSwitch;
    private TextView allowedLinksText;
    private View connectionProtectedContainer;
    private TextView connectionCounterText;
    private TextView protectionDetailsText;

    /**
     * Filled only in debug builds, from the service stats read by updateConnectionCounter, and
     * read by gatewayClickListener when the counter row is tapped; it stays null until the first
     * successful read.
     */
    private JSONArray latestGatewayUrls;

    @Override
    public CharSequence getTitle(Context context) {return context.getString(R.string.site_insight_title); }

    @Override
    public boolean showsTopBar() {
        // The top bar shows only when the host's stack holds more than one fragment, so this
        // screen gets a bar when it was pushed over another one.
        return ActivityUtils.getHostOrDefault().getStackSize() > 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.site_insight_settings_fragment, container, false);

        checkEntry = view.findViewById(R.id.site_insight_check_entry);
        continuousProtectionContainer = view.findViewById(R.id.site_insight_continuous_protection);
        continuousProtectionSwitch = view.findViewById(R.id.site_insight_continuous_protection_switch);
        allowedLinksText = view.findViewById(R.id.site_insight_allowed_links_text);
        connectionProtectedContainer = view.findViewById(R.id.connection_protected_container);
        // Starts hidden; refreshUi shows it once it finds the tunnel stat on.
        connectionProtectedContainer.setVisibility(View.GONE);

        connectionCounterText = view.findViewById(R.id.txt_connection_counter);

        // Only debug builds make the counter row tappable, to list the latest gateway URLs in a
        // dialog.
        if (AppUtils.isDebugBuild()) {
            connectionProtectedContainer.setOnClickListener(gatewayClickListener);
        }
        protectionDetailsText = view.findViewById(R.id.txt_protection_details);

        View clearWhitelistContainer = view.findViewById(R.id.site_insight_clear_whitelist);
        View clearWhitelist = view.findViewById(R.id.site_insight_clear_whitelist_button);

        // hidden until the UI is refreshed
        continuousProtectionContainer.setVisibility(View.GONE);

        // The clear control is wired only when the phishing feature is on and the block-action
        // stat is false; otherwise the whole trusted-sites row is removed.
        if(VpnUtil.isPhishingFeatureEnabled() && !ZipsStatistics.getBooleanStat("STAT_PHISHING_ACTION_BLOCK",false)) {
            clearWhitelist.setOnClickListener(clearWhitelistListener);
        }
        else {
            clearWhitelistContainer.setVisibility(View.GONE);
        }

        View manualContainer = view.findViewById(R.id.site_insight_manual_protection);
        TutorialManager tutorialManager = ZipsApp.getInstance().getTutorialManager();
        // Unlike isUrlCheckEnabled() below, this local reads only the URL sharing stat, so the
        // tutorial row also needs the SITE_INSIGHT tutorial to be available.
        boolean isUrlCheckEnabled = ZipsStatistics.getBooleanStat("STAT_PHISHING_URL_SHARING", false);

        if(isUrlCheckEnabled && tutorialManager.getAvailableTutorials(getContext()).contains(TutorialType.SITE_INSIGHT)) {
            View manualTutorial = view.findViewById(R.id.manual_tutorial);
            manualTutorial.setOnClickListener(view1 -> tutorialManager.startTutorial(getContext(), false, TutorialType.SITE_INSIGHT));

            manualContainer.setVisibility(View.VISIBLE);
        }
        else {
            manualContainer.setVisibility(View.GONE);
        }

        View checkContainer = view.findViewById(R.id.site_insight_check_container);

        // The check box shows if either URL sharing or the phishing feature is on.
        if (isUrlCheckEnabled()) {
            checkContainer.setVisibility(View.VISIBLE);
            final AppCompatImageButton checkButton = view.findViewById(R.id.site_insight_check_button);
            checkEntry.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String url = s.toString().trim();

                    if (url.length() >= 4 && !url.startsWith("http")) {
                        url = "https://" + url;
                    }

                    if (isValidUrl(url)) {
                        checkButton.setBackgroundResource(R.drawable.primary_color_rounded_bg);
                        checkButton.setEnabled(true);
                    } else {
                        checkButton.setBackgroundResource(R.drawable.gray_rounded_bg);
                        checkButton.setEnabled(false);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }

                // A URL must pass three gates: java.net.URL must parse it, which needs a known
                // protocol; URLUtil must accept it; and it must fully match Patterns.WEB_URL. A
                // text such as "httpfoo.com" gets no prefix, has no protocol, and so is rejected.
                private boolean isValidUrl(String urlString) {
                    try {
                        URL url = new URL(urlString);
                        return URLUtil.isValidUrl(url.toString()) && Patterns.WEB_URL.matcher(url.toString()).matches();
                    } catch (MalformedURLException e) {
                        return false;
                    }
                }
            });
            checkButton.setOnClickListener(v -> {
                // The SIUrlCheckActivity component is switched on through InstallerPreferences
                // before the intent that starts it is built.
                InstallerPreferences.setComponentEnabled(SIUrlCheckActivity.class, true);
                String entryText = checkEntry.getText().toString().trim();

                // Same prefix rule as the text watcher, so the activity gets the form that enabled
                // the button. As in the watcher, the text here is trimmed.
                if (entryText.length() >= 4 && !entryText.startsWith("http")) {
                    entryText = "https://" + entryText;
                }
                Intent intent = new Intent(getActivity(), SIUrlCheckActivity.class);
                // The possibly prefixed URL goes out as EXTRA_TEXT, with the two phishing extras
                // set to fixed values for a check started from this screen.
                intent.putExtra(Intent.EXTRA_TEXT, entryText);
                intent.putExtra("com.prinevia.phishing.show_continue", true);
                intent.putExtra("com.prinevia.phishing.do_not_report", false);
                startActivity(intent);
            });
        } else {
            checkContainer.setVisibility(View.GONE);
        }

        View educationContainer = view.findViewById(R.id.site_insight_phishing_education);
        // The education row needs either flag and also a non-empty link resource; with an empty
        // link it stays hidden even when the features are on.
        boolean hasEducation = (VpnUtil.isPhishingFeatureEnabled() || isUrlCheckEnabled) && !TextUtils.isEmpty(getString(R.string.site_insight_phishing_education_link));

        if(hasEducation) {
            educationContainer.setVisibility(View.VISIBLE);
            View educationButton = view.findViewById(R.id.site_insight_phishing_education_button);
            educationButton.setOnClickListener(blue -> {
                String url = getString(R.string.site_insight_phishing_education_link);
                UrlHelper urlHelper = new UrlHelper(getContext());
                urlHelper.openUrl(url);
            });
        }
        else {
            educationContainer.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * The UI is refreshed on every status change. The timer is started or stopped only when the
     * tunnel stat is on, and startStatsTimer does nothing if a timer already exists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(VpnStatusEvent event) {
        refreshUi();

        if(isTunnelEnabled()) {
            if(event.isActive())
                startStatsTimer();
            else
                stopStatsTimer();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ZipsStatisticsEvent event) {
        // Only a change to the phishing download date stat refreshes the screen; every other stat
        // event is ignored.
        if (TextUtils.equals("STAT_PHISHING_DOWNLOAD_DATE", event.getTag())) {
            refreshUi();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on each resume picks up flag or VPN changes made while the screen was hidden.
        refreshUi();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with the unregister in onStop, so events arrive only while the
        // fragment is started. Polling begins here only when the tunnel stat is on and the VPN is
        // already running.
        BusHelper.register(this);
        if (isTunnelEnabled() && isVpnRunning()) {
            startStatsTimer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing the entry also runs the TextWatcher with empty text, which disables the check
        // button again.
        checkEntry.setText("");
        BusHelper.unregister(this);
        stopStatsTimer();
    }

    private boolean shouldEnableVpnTunnel() {
        // The tunnel is requested only when the tunnel stat is on and either location permission
        // is missing or an unsecured Wi-Fi threat is active.
        return isTunnelEnabled() && (!ZipsApp.getInstance().hasLocationPermission() || hasUnsecuredWifiThreat());
    }

    /**
     * All three descriptions are built from the current state. The views are looked up through the
     * activity, so nothing happens while the fragment is detached.
     */
    private void updateContentDescriptions() {
        Activity activity = getActivity();

        if (activity != null) {
            View titleContainer = activity.findViewById(R.id.site_insight_continuous_protection_description_container);

            titleContainer.setContentDescription(getString(R.string.continuous_protection) + " " + getProtectionDetailMessage());

            View clearWhitelistContainer = activity.findViewById(R.id.site_insight_clear_whitelist);
            clearWhitelistContainer.setContentDescription(getString(R.string.trusted_sites) + " " + getString(R.string.you_can_clear_out_your_list_of_approved_sites));

            if (continuousProtectionSwitch.isChecked()) {
                continuousProtectionSwitch.setContentDescription(getString(R.string.continuous_protection) + " " + getString(R.string.enabled));
            } else {
                continuousProtectionSwitch.setContentDescription(getString(R.string.continuous_protection) + " " + getString(R.string.disabled));
            }
        }
    }

    /**
     * Decides whether turning the switch on is allowed; below API 23 the answer is always no. With
     * user control on, it is yes. Otherwise, if the phishing VPN stat is off or the VPN already
     * runs, it is yes only when the tunnel stat is on and there is an unsecured Wi-Fi threat or no
     * location permission. In the remaining case (phishing VPN stat on, VPN stopped) it is yes.
     * For example, with user control off, the phishing stat on and the VPN running, the answer
     * depends on the tunnel condition.
     */
    private boolean showActionContainer() {
        boolean allowUserEnableVpn = false;

        if (Build.VERSION.SDK_INT >= 23) {
            boolean isPhishingEnabled = ZipsStatistics.getBooleanStat("STAT_PHISHING_LOCAL_VPN", false);
            boolean isUserControlEnabled = ZipsStatistics.getBooleanStat("STAT_PHISHING_LOCAL_VPN_USER_CONTROL", false);
            boolean isTunnelInTrmEnabled = ZipsStatistics.getBooleanStat("STAT_VPN_TUNNEL_IN_TRM_RESPONSE", false);
            boolean vpnRunning = isVpnRunning();

            if (isUserControlEnabled) {
                allowUserEnableVpn = true;
            } else if (!isPhishingEnabled || vpnRunning) {
                if (isTunnelInTrmEnabled && (hasUnsecuredWifiThreat() || !ZipsApp.getInstance().hasLocationPermission())) {
                    allowUserEnableVpn = true;
                }
            } else {
                allowUserEnableVpn = true;
            }
        }

        return allowUserEnableVpn;
    }

    /**
     * Decides whether turning the switch off is allowed: yes with user control, or when the tunnel
     * stat is on and there is an unsecured Wi-Fi threat or no location permission. There is no API
     * level check here.
     */
    private boolean hideActionContainer() {
        boolean allowUserDisableVpn = false;

        boolean isUserControlEnabled = ZipsStatistics.getBooleanStat("STAT_PHISHING_LOCAL_VPN_USER_CONTROL", false);
        boolean isTunnelInTrmEnabled = ZipsStatistics.getBooleanStat("STAT_VPN_TUNNEL_IN_TRM_RESPONSE", false);

        if (isUserControlEnabled) {
            allowUserDisableVpn = true;
        } else if (isTunnelInTrmEnabled && (hasUnsecuredWifiThreat() || !ZipsApp.getInstance().hasLocationPermission())) {
            allowUserDisableVpn = true;
        }

        return allowUserDisableVpn;
    }

    private void refreshUi() {
        boolean shouldSwitchBeVisible = shouldSwitchBeVisible();

        // The listener is detached so that setChecked below only mirrors the VPN state and does
        // not start or stop the service; it is attached again at the end.
        continuousProtectionSwitch.setOnCheckedChangeListener(null);

        if (shouldSwitchBeVisible) {
            continuousProtectionContainer.setVisibility(View.VISIBLE);
        } else {
            continuousProtectionContainer.setVisibility(View.GONE);
        }

        if (isTunnelEnabled()) {
            connectionProtectedContainer.setVisibility(View.VISIBLE);

            updateConnectionCounter();
        } else {
            connectionProtectedContainer.setVisibility(View.GONE);
        }

        // An absent key gives an empty set, which hides the list. The display order follows the
        // stored set's iteration order, which is not defined.
        SharedPreferences whitelistSharedPreferences = getContext().getSharedPreferences("zvpn_whitelist", Context.MODE_PRIVATE);
        Set<String> whitelistDomains = whitelistSharedPreferences.getStringSet("whitelist", new HashSet<>());

        if (getActivity() != null) {
            View allowedLinkContainer = getActivity().findViewById(R.id.site_insight_allowed_links_container);

            if (whitelistDomains.isEmpty()) {
                allowedLinkContainer.setVisibility(View.GONE);
            } else {
                StringBuilder allowedLinks = new StringBuilder();

                allowedLinkContainer.setVisibility(View.VISIBLE);

                // Each domain ends with a newline, so two domains "a.com" and "b.com" give
                // "a.com\nb.com\n".
                for (String url : whitelistDomains) {
                    allowedLinks.append(url).append("\n");
                }
                allowedLinksText.setText(allowedLinks.toString());
            }
        }

        protectionDetailsText.setText(getProtectionDetailMessage());

        updateContentDescriptions();

        // The switch shows whether the service is actually running, not which flags are set.
        continuousProtectionSwitch.setChecked(isVpnRunning());
        continuousProtectionSwitch.setOnCheckedChangeListener(checkedChangeListener);
    }

    /**
     * Picks one of three strings for the combination of phishing feature and tunnel stats, and
     * returns an empty string when both are off.
     */
    private String getProtectionDetailMessage() {
        String message = "";

        if (isPhishingFeatureEnabled() && isTunnelEnabled()) {
            message = getString(R.string.site_insight_protection_detail_message, getString(R.string.site_insight_title));
        } else if (isPhishingFeatureEnabled()) {
            message = getString(R.string.site_insight_protection_detail_message_phishing_on, getString(R.string.site_insight_title));
        } else if (isTunnelEnabled()) {
            message = getString(R.string.site_insight_protection_detail_message_secured_wifi_on, getString(R.string.site_insight_title));
        }

        return message;
    }

    //region helpers
    private boolean hasUnsecuredWifiThreat() {
        // True when at least one UNSECURED_WIFI_NETWORK threat is active.
        return ThreatUtil.getActiveThreats(ThreatType.UNSECURED_WIFI_NETWORK).size() > 0;
    }

    private boolean isTunnelEnabled() {
        return ZipsStatistics.getBooleanStat("STAT_VPN_TUNNEL_IN_TRM_RESPONSE", false);
    }

    private boolean isPhishingFeatureEnabled() {
        return ZipsStatistics.getBooleanStat("STAT_PHISHING_FEATURE_ENABLED", false);
    }

    private boolean isVpnRunning() {
        return ZVpnService.isRunning();
    }

    /**
     * Can run on the timer's thread, so every text update goes through connectionCounterText.post.
     * If the service is running, its stats give the count. A missing or zero count falls back to
     * the last saved value (default "0"), and a non-zero count is saved. For example, a reported
     * 12 is saved and shown; a later 0 still shows 12.
     */
    private void updateConnectionCounter() {
        final Context activity = getActivity();

        if (activity != null) {
            if (isVpnRunning()) {
                ZVpnService.runOnVpnService(activity, service -> {
                    try {
                        JSONObject stats = service.getStats();

                        //Connection Counter
                        String numZGatewayConnections = stats.has("numZGatewayConnections")?Integer.toString(stats.getInt("numZGatewayConnections")):"";

                        if (TextUtils.isEmpty(numZGatewayConnections) || TextUtils.equals(numZGatewayConnections, "0")) {
                            SharedPreferences sharedPreferences = activity.getSharedPreferences("site_insight", Context.MODE_PRIVATE);

                            // fall back to the last saved value, or 0 if none was saved
                            numZGatewayConnections = sharedPreferences.getString("numZGatewayConnections", "0");
                        } else {
                            // remember the latest non-zero value
                            activity.getSharedPreferences("site_insight", Context.MODE_PRIVATE).edit().putString("numZGatewayConnections", numZGatewayConnections).apply();
                        }

                        String finalNumZGatewayConnections = numZGatewayConnections;
                        connectionCounterText.post(() -> connectionCounterText.setText(finalNumZGatewayConnections));

                        if (AppUtils.isDebugBuild()) {
                            //Urls which are contacting ZGateway
                            latestGatewayUrls = stats.has("latestZGatewayUrls")?stats.getJSONArray("latestZGatewayUrls"):new JSONArray();
                        }
                    } catch (JSONException e) {
                    }
                });
            } else {
                // when the local VPN service is not running, display the last saved value if available
                new Thread(() -> {
                    // With the service stopped, the saved count is read off the calling thread and
                    // posted to the view.
                    SharedPreferences sharedPreferences = activity.getSharedPreferences("site_insight", Context.MODE_PRIVATE);
                    String lastSavedValue = sharedPreferences.getString("numZGatewayConnections", "0");

                    connectionCounterText.post(() -> connectionCounterText.setText(lastSavedValue));
                }).start();
            }
        }
    }

    /**
     * The switch shows whenever user control or the tunnel stat is on. Otherwise it shows only
     * when the phishing VPN stat is on and the VPN is not yet running, so it hides once that VPN
     * starts.
     */
    private boolean shouldSwitchBeVisible() {
        boolean shouldSwitchBeVisible;
        boolean isUserControlEnabled = ZipsStatistics.getBooleanStat("STAT_PHISHING_LOCAL_VPN_USER_CONTROL", false);
        boolean isPhishingEnabled = ZipsStatistics.getBooleanStat("STAT_PHISHING_LOCAL_VPN", false);
        boolean isTunnelEnabled = ZipsStatistics.getBooleanStat("STAT_VPN_TUNNEL_IN_TRM_RESPONSE", false);

        if (isUserControlEnabled || isTunnelEnabled) {
            shouldSwitchBeVisible = true;
        } else
            shouldSwitchBeVisible = isPhishingEnabled && !isVpnRunning();

        return shouldSwitchBeVisible;
    }

    /**
     * Non-null only between startStatsTimer and stopStatsTimer; the null check keeps at most one
     * timer alive.
     */
    private Timer statsTimer;

    private void startStatsTimer() {
        if(statsTimer == null) {
            statsTimer = new Timer();

            TimerTask updateMetricsTask = new TimerTask() {
                @Override
                public void run() {
                    updateConnectionCounter();
                }
            };

            // First poll after 1 ms, then every 10 000 ms on the Timer's own background thread.
            statsTimer.schedule(updateMetricsTask, 1L, 10000L);
        }
    }

    private void stopStatsTimer() {
        if(statsTimer != null) {
            // A cancelled Timer cannot take new tasks, so the field is set to null and the next
            // start builds a new one.
            statsTimer.cancel();
            statsTimer = null;
        }
    }

    private boolean isUrlCheckEnabled() {
        return ZipsStatistics.getBooleanStat("STAT_PHISHING_URL_SHARING", false) || VpnUtil.isPhishingFeatureEnabled();
    }

    //endregion

    private final View.OnClickListener clearWhitelistListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Context context = view.getContext();

            SharedPreferences whitelistSharedPreferences = context.getSharedPreferences("zvpn_whitelist", Context.MODE_PRIVATE);
            // The stored set is replaced with an empty one rather than removed. A running VPN is
            // told to reload its settings, and the text is cleared directly; the row itself hides
            // on the next refreshUi.
            whitelistSharedPreferences.edit().putStringSet("whitelist", new HashSet<>()).apply();

            if (ZVpnService.isRunning()) {
                ZVpnService.runOnVpnService(context, new ZVpnService.VpnRunnable() {
                    @Override
                    public void run(ZVpnService service) {
                        service.reloadVPNSettings();
                    }
                });
            }
            allowedLinksText.setText("");

            if (ZipsApp.getInstance().isAccessibilityEnabled()) {
                ZipsApp.getInstance().announceForAccessibility("Whitelist cleared");
            }
        }
    };

    /**
     * Lists each stored gateway URL as a dialog item (optString gives "" for a missing entry);
     * tapping any item only closes the dialog. With no list yet, nothing opens.
     */
    private final View.OnClickListener gatewayClickListener = v -> {
        //Show the Urls list in Dialog
        if (latestGatewayUrls != null && latestGatewayUrls.length() > 0) {
            CharSequence[] items = new CharSequence[latestGatewayUrls.length()];
            for (int i = 0; i < latestGatewayUrls.length(); i++) {
                items[i] = latestGatewayUrls.optString(i);
            }
            new AlertDialog.Builder(v.getContext()).setItems(items, (dialog, which) -> dialog.dismiss()).show();
        }
    };

    /**
     * setChecked inside this listener does not re-enter it: CompoundButton does not broadcast
     * again while a broadcast is in progress.
     */
    private final CompoundButton.OnCheckedChangeListener checkedChangeListener = (buttonView, isChecked) -> {
        // Switching on when showActionContainer refuses sets the switch back off. When allowed,
        // the static ZVpnService flags are set first and the service is then reloaded if running,
        // or started with a permission request. The justification intent is passed only until
        // STAT_VPN_JUSTIFICATION_SHOWN is true.
        if (isChecked) {
            final boolean showsActionContainer = showActionContainer();
            if (showsActionContainer) {
                final boolean usePhishingLocalVpn = isPhishingFeatureEnabled();
                final boolean useTunnel = shouldEnableVpnTunnel();

                ZVpnService.WasStartedByUser = true;
                ZVpnService.setIsPhishingVpnEnabled(usePhishingLocalVpn);
                ZVpnService.isTunnelUnsecureTrafficEnabled = useTunnel;

                if (isVpnRunning()) {
                    ZVpnService.runOnVpnService(getContext(), ZVpnService::reloadVPNSettings);
                } else {

                    if(!ZipsStatistics.getBooleanStat("STAT_VPN_JUSTIFICATION_SHOWN", false)) {
                        Intent justificationIntent = ZipsApp.getInstance().getJustificationIntent();
                        ZVpnService.enableLocalVpnAndAskPermission(getContext(), null, justificationIntent);
                    }
                    else {
                        ZVpnService.enableLocalVpnAndAskPermission(getContext(), null, null);
                    }
                }

                ZDetectionInternal.log(getContext(), ZLogLevel.DEBUG, "User Enabled VPN");
                // Records the user's choice so other code can tell a user-started VPN from one
                // started otherwise.
                ZipsStatistics.setBooleanStat("STAT_VPN_USER_ENABLED", true);
            } else {
                continuousProtectionSwitch.setChecked(false);
            }
        } else {
            // Switching off clears the user, phishing and tunnel flags, then asks the service to
            // reload if any mode is still on, or else to stop.
            final boolean allowUserDisableVpn = hideActionContainer();
            if (allowUserDisableVpn) {
                ZDetectionInternal.log(getContext(), ZLogLevel.DEBUG, "User Disabled VPN");
                ZVpnService.WasStartedByUser = false;
                ZVpnService.setIsPhishingVpnEnabled(false);
                ZVpnService.isTunnelUnsecureTrafficEnabled = false;
                ZipsStatistics.setBooleanStat("STAT_VPN_USER_ENABLED", false);

                ZVpnService.runOnVpnService(getContext(), service -> {
                    // The network sinkhole flag is not changed here, so if it is set the VPN keeps
                    // running with reloaded settings instead of stopping.
                    if (ZVpnService.isPhishingVpnEnabled() || ZVpnService.isNetworkSinkholeEnabled || ZVpnService.isTunnelUnsecureTrafficEnabled) {
                        service.reloadVPNSettings();
                    } else {
                        service.stopVpn();
                    }
                });
            } else {
                // A refused switch-off puts the switch back on.
                continuousProtectionSwitch.setChecked(true);
            }
        }

        // Runs after every change, reverts included, so the switch's spoken state matches its
        // checked state.
        updateContentDescriptions();
    };
}
