/*
 * Shows a diagnostics screen of configuration, detection and logging values, most of them read
 * from ZipsStatistics. From this screen the user can share those values as plain text, switch
 * extended logging, pick a dynamic detection run level and toggle the package installer
 * preference. onCreate binds the views and wires the listeners. onResume registers with the event
 * bus and calls updateDetails, which fills the fields and then starts a SinkholeInfoTask on a new
 * thread; that task calls back into showFileHash and definitionDateView. Sticky events refresh the
 * screen on the main thread until onPause unregisters, and a self-reposting handler rewrites the
 * network status once a second.
 */
package com.prinevia.zips.ui.menu;

import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.prinevia.config.Version;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.ZDeviceEvents;
import com.prinevia.zdetection.api.v1.ZLogEntry;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.Sha256;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.ZipsPackageInstaller;
import com.prinevia.zips.base.ActivityUtils;
import com.prinevia.zips.billing.BillingState;
import com.prinevia.zips.bus.BusHelper;
import com.prinevia.zips.bus.events.DetectionStateChangedEvent;
import com.prinevia.zips.bus.events.ZipsStatisticsEvent;
import com.prinevia.zips.ui.DebugLogActivity;
import com.prinevia.zips.ui.util.AppUtils;
import com.prinevia.zips.ui.util.DisplayStrings;
import com.prinevia.zips.ui.util.ExpandableTextView;
import com.prinevia.zips.ui.util.InstallerPreferences;
import com.prinevia.zlog.ZLog;

import gov.nyc.zips.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvancedDetailsActivity extends AppCompatActivity {

    /**
     * Value views bound once in onCreate and rewritten by updateDetails on every resume and on
     * every ZipsStatisticsEvent.
     */
    private TextView trmDateView;
    private TextView privacyDateView;
    private TextView privacyNameView;
    private TextView accessPointDateView;
    private TextView whitelistDateView;
    private TextView malwareThresholdView;
    private TextView siteInsightView;
    private TextView knoxMtdView;
    private TextView loginView;
    private TextView customerNameView;
    private ExpandableTextView appConfigView;
    /**
     * Exactly one of these is checked in onCreate, matching STAT_DYNAMIC_RUNLEVEL values 1
     * (production), 2 (beta) and 3 (QA).
     */
    private RadioButton productionRadio;
    private RadioButton betaRadio;
    private RadioButton qaRadio;

    private TextView engineStateView;
    /**
     * Package-private rather than private because SinkholeInfoTask posts the engine's definition
     * date into it from its response callback.
     */
    TextView definitionDateView;
    private TextView packageInstallerView;
    private TextView serverView;

    /**
     * Called from SinkholeInfoTask on a worker thread, so every text update goes through
     * valueView.post. It returns without touching the file when the layout has no view with this
     * id. Any exception while opening or hashing the file, including a missing file, shows the
     * stat followed by the not_found string.
     */
    void showFileHash(final int id, final String stat, final String path) {
        final View fileHashContainer = findViewById(id);

        if (fileHashContainer == null) {
            return;
        }

        final TextView valueView = fileHashContainer.findViewById(R.id.advanced_value);

        FileInputStream file = null;

        try {
            file = new FileInputStream(path);

            String hash = Sha256.sha256hex(file);

            // Only the first and last five hex characters are kept: a hash beginning 3f2a9 and
            // ending c01d7 is shown as "3f2a9...c01d7".
            final String shortHash = hash.substring(0, 5)
                    + "..." + hash.substring(hash.length() - 5);

            valueView.post(new Runnable() {
                @Override
                public void run() {
                    valueView.setText((TextUtils.isEmpty(shortHash))
                            ? ZipsStatistics.getStat(stat) + "\n" + getString(R.string.not_found)
                            : ZipsStatistics.getStat(stat) + "\n" + shortHash);
                }
            });
        } catch (Exception e) {
            valueView.post(new Runnable() {
                @Override
                public void run() {
                    valueView.setText(ZipsStatistics.getStat(stat) + "\n" + getString(R.string.not_found));
                }
            });
        } finally {
            // The stream is closed whether or not hashing succeeded; a failure to close is ignored
            // because the text has already been posted.
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    // Do nothing
                }
            }
        }
    }

    /**
     * Reposts itself every 1000 ms on the given handler. It stops only once the activity is
     * finishing or destroyed, so it keeps running while the activity is paused.
     */
    private void refreshNetworkStatus(final Handler handler) {
        final View networkStatusContainer = findViewById(R.id.network_status);

        // Not every layout has this row, so the text write is skipped while the repost below still
        // happens.
        if (networkStatusContainer != null) {
            ((TextView) networkStatusContainer.findViewById(R.id.advanced_value)).setText(ZipsStatistics.getStat("STAT_NETWORK_STATUS"));
        }

        handler.postDelayed(() -> {

            // Without this check the loop would keep writing to views after the activity is
            // finished.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            refreshNetworkStatus(handler);
        }, 1000);
    }

    /**
     * The views are looked up here on the main thread and handed to the task. Because
     * updateDetails ends with this call, each resume and each statistics event starts a new
     * thread.
     */
    private void loadSinkholeInfo() {
        final TextView sinkholeAddressesView = (TextView)
                findViewById(R.id.sinkhole_addresses);
        final TextView sinkholeUpdateTimeView = (TextView)
                findViewById(R.id.sinkhole_update_time);
        new Thread(new SinkholeInfoTask(this, sinkholeAddressesView, sinkholeUpdateTimeView)).start();
    }

    /**
     * Starts with a header holding the current Date.toString(), then walks the direct children of
     * valuesContainer. Each TextView child adds its text and a space, and each other child adds a
     * newline. For example, children TextView "Login", TextView "x" and a divider View give "Login
     * x \n".
     */
    private String buildShareText() {
        StringBuilder shareString = new StringBuilder();

        Date date = new Date();

        DateFormat.format("yyyy-MM-dd_hh:mm:ss", date);

        shareString.append("Configuration:").append(date.toString()).append("\n\n");

        final LinearLayout container = findViewById(R.id.valuesContainer);

        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof TextView) {
                shareString.append(((TextView) container.getChildAt(i)).getText()).append(" ");
            } else {
                shareString.append("\n");
            }
        }

        final View debugLogs = findViewById(R.id.debug_logs);

        // Debug log text is added only when the debug_logs link exists and is visible.
        if (debugLogs != null && debugLogs.getVisibility() == View.VISIBLE) {
            shareString.append("\n")
                    .append("\n")
                    .append("Debug Logs:")
                    .append("\n")
                    .append(getDebugLogText());
        }

        return shareString.toString();
    }

    /**
     * Sets the switch from STAT_EXTENDED_LOGGING, then wires the log links. The rule-result and
     * phishing links capture extendedLoggingEnabled at the time they are wired.
     */
    private void setupDebugLogging() {
        boolean extendedLoggingEnabled = ZipsStatistics.getBooleanStat("STAT_EXTENDED_LOGGING", false);

        Switch extendedLoggingSwitch = findViewById(R.id.advanced_extended_logging);
        extendedLoggingSwitch.setChecked(extendedLoggingEnabled);

        extendedLoggingSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Store the new value, then re-run this method so the two gated links get listeners
            // and colors that capture the new flag; without the re-run they would keep the old
            // value.
            ZipsStatistics.setBooleanStat("STAT_EXTENDED_LOGGING", isChecked);
            setupDebugLogging();
        });

        final View debugLogsLink = findViewById(R.id.debug_logs);
        if (debugLogsLink != null) {
            debugLogsLink.setOnClickListener(v -> DebugLogActivity.showDebugLogs(v.getContext()));
        }

        final View scanLogsLink = findViewById(R.id.scan_logs);
        if (scanLogsLink != null) {
            scanLogsLink.setOnClickListener(v -> DebugLogActivity.showScanLogs(v.getContext()));
        }

        final View activeRuleLogsLink = findViewById(R.id.active_rule_logs);
        if (activeRuleLogsLink != null) {
            activeRuleLogsLink.setOnClickListener(v -> DebugLogActivity.showActiveRuleLogs(v.getContext()));
        }

        final View ruleDownloadLogsLink = findViewById(R.id.rule_download_logs);
        if (ruleDownloadLogsLink != null) {
            ruleDownloadLogsLink.setOnClickListener(v -> DebugLogActivity.showRuleDownloadLogs(v.getContext()));
        }

        final TextView ruleResultLogsLink = findViewById(R.id.rule_result_logs);
        if (ruleResultLogsLink != null) {
            ruleResultLogsLink.setOnClickListener(v -> {
                // While extended logging is off, the click does nothing and the link is drawn in
                // the disabled color.
                if (extendedLoggingEnabled) {
                    DebugLogActivity.showRuleResultLogs(v.getContext());
                }
            });

            ruleResultLogsLink.setTextColor(getResources().getColor(extendedLoggingEnabled
                    ? R.color.zips_link_color : R.color.button_disabled));
        }

        final TextView phishingLogsLink = findViewById(R.id.phishing_logs);
        if (phishingLogsLink != null) {
            phishingLogsLink.setOnClickListener(v -> {
                if (extendedLoggingEnabled) {
                    DebugLogActivity.showPhishingLogs(v.getContext());
                }
            });

            phishingLogsLink.setTextColor(getResources().getColor(extendedLoggingEnabled
                    ? R.color.zips_link_color : R.color.button_disabled));
        }
    }

    /**
     * Fills every value view from statistics, the detection engine, the subscription manager and
     * preferences, then starts the background sinkhole task. It is called on each resume and each
     * ZipsStatisticsEvent.
     */
    private void updateDetails() {
        String configText = "";

        RestrictionsManager restrictionsManager =
                (RestrictionsManager) getSystemService(Context.RESTRICTIONS_SERVICE);

        // With no restrictions service, the config view keeps its layout visibility and shows the
        // "no" string.
        if (restrictionsManager == null) {
             configText = getString(R.string.no);
        } else {
            appConfigView.setVisibility(View.VISIBLE);

            Bundle configRestrictions = restrictionsManager.getApplicationRestrictions();

            StringBuilder configBuilder = new StringBuilder();

            // Managed restrictions come first: each key gives one "key:    value" line, so
            // {serverUrl="x"} becomes "serverUrl:    x\n". Only an empty bundle falls through to
            // the getBlackberryManager details or to the "no" string.
            if (configRestrictions.keySet().size() > 0) {
                for (String restriction : configRestrictions.keySet()) {
                    configBuilder.append(restriction)
                            .append(":    ");

                    if (configRestrictions.containsKey(restriction)) {
                        configBuilder.append(configRestrictions.get(restriction).toString());
                    }
                    configBuilder.append("\n");
                }
                configText = configBuilder.toString();
            } else if (ZipsApp.getInstance().getBlackberryManager().isEnabled()) {
                String guid = ZipsApp.getInstance().getBlackberryManager().getId();

                // The ID line is written only for IDs longer than 15 characters, and shows their
                // first 15; a 20-character ID shows 15, and a 12-character ID shows no ID line at
                // all.
                if (!TextUtils.isEmpty(guid) && guid.length() > 15) {
                    configBuilder.append("ID: ").append(guid.substring(0, 15)).append("\n");
                }

                configBuilder.append("TenantId: ")
                        .append(ZipsApp.getInstance().getBlackberryManager().getTenantId())
                        .append("\n");
                configBuilder.append("Acceptor: ")
                        .append(ZipsApp.getInstance().getBlackberryManager().getAcceptor())
                        .append("\n");

                configText = configBuilder.toString();
            } else {
                configText = (getString(R.string.no));
            }
        }

        appConfigView.setText(configText);

        trmDateView.setText(ZipsStatistics
                .formatDateStatistic(this, "STAT_TRM_DOWNLOAD_DATE"));

        whitelistDateView.setText(ZipsStatistics
                .formatDateStatistic(this, "STAT_WHITELIST_DOWNLOAD_DATE"));

        accessPointDateView.setText(ZDetection.getDetectionDetailedInfo(getApplicationContext()).accessPointDownloadDate());

        privacyDateView.setText(ZipsStatistics.formatDateStatistic(this,
                "STAT_PRIVACY_DOWNLOAD_DATE"));

        privacyNameView.setText(ZipsStatistics.
                getStat("STAT_PRIVACY_NAME"));

        customerNameView.setText(ZipsStatistics
                .getStat("STAT_CUSTOMER_NAME"));

        serverView.setText(ZipsStatistics
                .getStat("STAT_CURRENT_ACCEPTOR"));

        String threshold;

        // Either way the float threshold is appended, so a disabled classifier with 0.75 shows the
        // disabled string followed by " - 0.75".
        if (ZipsStatistics.getBooleanStat("STAT_COGITO_ENABLED", false)) {
            threshold = getString(R.string.enabled) + " - " + ZipsStatistics.getFloatStat("STAT_COGITO_THRESHOLD", 0.00f);
        } else {
            threshold = getString(R.string.disabled) + " - " + ZipsStatistics.getFloatStat("STAT_COGITO_THRESHOLD", 0.00f);
        }

        malwareThresholdView.setText(threshold);

        siteInsightView.setText(AppUtils.isSiteInsightEnabled(getApplicationContext())
                ? getString(R.string.enabled) : getString(R.string.disabled));

        knoxMtdView.setText(ZipsStatistics.getBooleanStat("STAT_KNOX_ADVANCED_MTD_ENABLED", false)
                ? ZipsStatistics.formatDateStatistic(this, "STAT_KNOX_ADVANCED_MTD_ENABLED_DATE")
                : getString(R.string.disabled));

        BillingState billingState = ZipsApp.getInstance().getSubscriptionManager().getBillingState();

        // In subscribed and trial states the login comes from the subscription manager; in any
        // other state it is read from the "zcloud" preferences, and is empty when absent.
        if (billingState == BillingState.SUBSCRIBED_BASIC ||
                billingState == BillingState.TRIAL ||
                billingState == BillingState.SUBSCRIBED_PREMIUM) {
            loginView.setText(ZipsApp.getInstance().getSubscriptionManager().getLogin());
        } else {
            SharedPreferences prefs = getSharedPreferences("zcloud", MODE_PRIVATE);

            String login = prefs.getString("login", "");

            loginView.setText(login);
        }

        TextView deviceId = findViewById(R.id.version_device_id);
        deviceId.setText(ZDetectionInternal.getDeviceId(getApplicationContext()));

        TextView mdmId = findViewById(R.id.version_mdm_id);
        mdmId.setText(ZDetectionInternal.getMdmId(getApplicationContext()));

        final View phishStatistics = findViewById(R.id.phish_statistics);

        if (phishStatistics != null) {
            TextView phishStatisticsValue = phishStatistics.findViewById(R.id.advanced_value);
            StringBuilder stats = new StringBuilder();
            stats.append("URLs: ").append(ZipsStatistics
                    .getLStat("STAT_PHISHING_STATS_URLS")).append("\n");

            // The loop bound is inclusive, so steps 0 to 15 give 16 lines after the URLs line.
            for (int i = 0; i <= 15; i++) {
                stats.append("Step ").append(i).append(": ").append(ZipsStatistics
                        .getLStat("STAT_PHISHING_STATS_STEP_" + i)).append("\n");
            }

            phishStatisticsValue.setText(stats.toString());
        }

        final View mtdDataLossPreventionContainer = findViewById(R.id.advanced_knox_mtd_data_loss_prevention);

        if (mtdDataLossPreventionContainer != null) {
            final TextView dataLossPreventionPackagesView = mtdDataLossPreventionContainer.findViewById(R.id.advanced_value);
            StringBuilder dataLossPreventionPackages = new StringBuilder();

            final Set<String> dataLossPreventionPackageSet = ZipsStatistics.getSetStat("STAT_KNOX_ADVANCED_MTD_DATA_LOSS_PREVENTION");
            // A null set shows the not_found string, while an empty set leaves the view empty.
            if (dataLossPreventionPackageSet != null) {
                for (String dataLossPreventionPackage : dataLossPreventionPackageSet) {
                    dataLossPreventionPackages.append(dataLossPreventionPackage).append("\n");
                }
            } else {
                dataLossPreventionPackages.append(getString(R.string.not_found));
            }

            dataLossPreventionPackagesView.setText(dataLossPreventionPackages.toString());
        }

        final View phishingThreshold = findViewById(R.id.phish_threshold);
        if (phishingThreshold != null) {
            final TextView phishingThresholdView = phishingThreshold.findViewById(R.id.advanced_value);

            String phishingThresholdText;

            if (ZipsStatistics.getBooleanStat("STAT_PHISHING_CLASSIFIER_ENABLED", false)) {
                phishingThresholdText = getString(R.string.enabled) + " - " + ZipsStatistics.getFloatStat("STAT_PHISHING_THRESHOLD", 0.00f);
            } else {
                phishingThresholdText = getString(R.string.disabled) + " - " + ZipsStatistics.getFloatStat("STAT_PHISHING_THRESHOLD", 0.00f);
            }

            phishingThresholdView.setText(phishingThresholdText);
        }

        final View phishingRevisions = findViewById(R.id.phish_revisions);
        if (phishingRevisions != null) {
            final TextView phishingRevisionsView = phishingRevisions.findViewById(R.id.advanced_value);

            // Each revision has a short prefix, giving text such as "B:12 W:7 SB:3 " with a
            // trailing space.
            String text = "B:" + ZipsStatistics.getStat("STAT_PHISHING_REVISION_BLACKLIST") +
                    " W:" + ZipsStatistics.getStat("STAT_PHISHING_REVISION_WHITELIST") +
                    " SB:" + ZipsStatistics.getStat("STAT_PHISHING_REVISION_SAFEBROWSING") +
                    " ";

            phishingRevisionsView.setText(text);
        }

        final TextView certificateWhitelistDownload = findViewById(R.id.certificate_whitelist_download);

        certificateWhitelistDownload.setText(ZipsStatistics.formatDateStatistic(getApplicationContext()
                , "STAT_CERT_UPDATE_DATE"));

        final View ruleStatistics= findViewById(R.id.rule_statistics);
        if (ruleStatistics != null) {
            final TextView ruleStatisticsView = ruleStatistics.findViewById(R.id.advanced_value);

            StringBuilder stats = new StringBuilder();

            // Expects {"runtimes":{rule:n,...},"runcounts":{rule:n,...}} and writes one "rule:
            // runcount : runtime" line per key of runtimes. For example,
            // {"runtimes":{"r1":40},"runcounts":{"r1":2}} gives "r1: 2 : 40". A rule missing from
            // runcounts throws and ends the loop there.
            try {
                JSONObject json = new JSONObject(ZipsStatistics.getStat("STAT_RULE_STATS"));

                JSONObject runtimeData = json.getJSONObject("runtimes");
                JSONObject runData = json.getJSONObject("runcounts");

                Iterator<String> iterator = runtimeData.keys();

                while (iterator.hasNext()) {
                    String rule = iterator.next();

                    long runtime = runtimeData.getLong(rule);
                    long runcount = runData.getLong(rule);

                    stats.append(rule).append(": ").append(runcount).append(" : ").append(runtime).append("\n");
                }
            }  catch (JSONException e) {
                // Show whatever was collected before the error
            }

            ruleStatisticsView.setText(stats.toString());
        }

        // Runs last so the background task fills the sinkhole, blacklist hash and definition date
        // views after the synchronous fields are set.
        loadSinkholeInfo();
    }

    /**
     * One line per engine log entry, in the form "[date time] - body"; it is also used by
     * buildShareText.
     */
    public String getDebugLogText() {
        List<ZLogEntry> logs = ZDetection.getLogs(getApplicationContext());

        StringBuilder sb = new StringBuilder();

        for (ZLogEntry log : logs) {
            sb.append("[").append(log.getDate()).append(" ").append(log.getTime()).append("] - ").append(log.getBody()).append("\n");
        }

        return sb.toString();
    }

    @Override
    public void onBackPressed() {
        // When this is the task's only activity, the launch activity is started first, so going
        // back returns into the app instead of ending the task.
        if (isTaskRoot()) {
            startActivity(ActivityUtils.getLaunchIntent(getApplicationContext()));
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.advanced_details);

        // homeClickListener is a field initialized during construction, so it is already set here.
        findViewById(R.id.advanced_close).setOnClickListener(homeClickListener);

        appConfigView = findViewById(R.id.advanced_app_config);
        appConfigView.setLineLimits(0, 10);
        appConfigView.setOnExpandViewClick(findViewById(R.id.advanced_app_config_label));

        TextView version_release = findViewById(R.id.version_release);

        customerNameView = findViewById(R.id.version_customer_name);

        trmDateView = findViewById(R.id.version_trm);

        privacyDateView = findViewById(R.id.version_privacy);

        privacyNameView = findViewById(R.id.version_privacy_name);

        whitelistDateView = findViewById(R.id.version_whitelist);
        accessPointDateView = findViewById(R.id.version_ap_whitelist);

        loginView = findViewById(R.id.version_login);

        serverView = findViewById(R.id.version_server);
        engineStateView = findViewById(R.id.version_engine_state);

        malwareThresholdView = findViewById(R.id.malware_threshold);

        siteInsightView = findViewById(R.id.site_insight_enabled);

        knoxMtdView = findViewById(R.id.advanced_knox_mtd_enabled);

        packageInstallerView = findViewById(R.id.version_package_installer);

        ((TextView) findViewById(R.id.ziap_version_label)).setText("zIAP " + getString(R.string.version));
        ((TextView) findViewById(R.id.ziap_version_name)).setText(ZDetection.getSdkVersion());
        version_release.setText(Version.IS_RELEASE_VER.toString());
        ((TextView) findViewById(R.id.zips_version_name)).setText("4.17.0");
        ((TextView) findViewById(R.id.zips_version_buildid)).setText("8971");

        // Left empty until updateDetails writes STAT_CURRENT_ACCEPTOR into it on resume.
        serverView.setText("");

        setupDebugLogging();

        View packageContainer = findViewById(R.id.version_package_container);

        // The installer row appears only when selectable. Each click flips the stored preference
        // and re-renders its enabled text from the stored value.
        if (AppUtils.isPackageInstallerSelectable()) {
            packageContainer.setVisibility(View.VISIBLE);

            packageContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InstallerPreferences.toggle(ZipsPackageInstaller.class);
                    packageInstallerView.setText(DisplayStrings.getEnabledText(v.getContext(),
                            InstallerPreferences.get(ZipsPackageInstaller.class)));
                }
            });

            packageInstallerView.setText(DisplayStrings.getEnabledText(packageInstallerView.getContext(),
                    InstallerPreferences.get(ZipsPackageInstaller.class)));
        } else {
            packageContainer.setVisibility(View.GONE);
        }

        findViewById(R.id.share_image).setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                DebugLogActivity.showDebugLogs(v.getContext());
                return false;
            }
        });

        findViewById(R.id.share_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String shareString = buildShareText();
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                sendIntent.setType("text/plain");
                // Sends buildShareText output as a plain-text ACTION_SEND through a chooser with
                // an empty title.
                startActivity(Intent.createChooser(sendIntent,""));
            }
        });

        if (ZipsApp.getInstance().getBlackberryManager().isEnabled()) {
            ZipsApp.getInstance().getBlackberryManager().attach(this);
        }

        // These rows share one layout with advanced_label and advanced_value children. Labels are
        // set once here; values are written by updateDetails and showFileHash.
        final View phishingThreshold = findViewById(R.id.phish_threshold);
        if (phishingThreshold != null) {
            final TextView phishingThresholdLabel = phishingThreshold.findViewById(R.id.advanced_label);
            phishingThresholdLabel.setText(R.string.phish_threshold);
        }

        final View phishingBlacklist = findViewById(R.id.phish_blacklist);
        if (phishingBlacklist != null) {
            final TextView phishingBlacklistLabel = phishingBlacklist.findViewById(R.id.advanced_label);
            phishingBlacklistLabel.setText(R.string.phish_blacklist);
        }

        final View phishingRevisions = findViewById(R.id.phish_revisions);
        if (phishingRevisions != null) {
            final TextView phishingRevisionsLabel = phishingRevisions.findViewById(R.id.advanced_label);
            phishingRevisionsLabel.setText(R.string.phishing_revisions);
        }

        final View phishingStatistics = findViewById(R.id.phish_statistics);
        if (phishingStatistics != null) {
            final TextView phishingStatisticsLabel = phishingStatistics.findViewById(R.id.advanced_label);
            phishingStatisticsLabel.setText(R.string.phish_statistics);
        }

        final View networkStatusContainer = findViewById(R.id.network_status);
        if (networkStatusContainer != null) {
            final TextView networkStatusLabel = networkStatusContainer.findViewById(R.id.advanced_label);
            networkStatusLabel.setText(R.string.network_status);
            // Below API level 29 the row is hidden, though refreshNetworkStatus keeps writing to
            // it.
            if (Build.VERSION.SDK_INT < 29) {
                networkStatusContainer.setVisibility(View.GONE);
            }
        }

        final View mtdDataLossPreventionContainer = findViewById(R.id.advanced_knox_mtd_data_loss_prevention);
        if (mtdDataLossPreventionContainer != null) {
            final TextView mtdDataLossLabel = mtdDataLossPreventionContainer.findViewById(R.id.advanced_label);
            mtdDataLossLabel.setText(R.string.advanced_knox_mtd_data_loss_prevention);
        }

        final View ruleStatistics = findViewById(R.id.rule_statistics);
        if (ruleStatistics != null) {
            final TextView ruleStatisticsLabel = ruleStatistics.findViewById(R.id.advanced_label);
            ruleStatisticsLabel.setText(R.string.rule_statistics);
        }

        // The Handler is created on the main thread during onCreate, so the repeating refresh runs
        // on the UI thread.
        refreshNetworkStatus(new Handler());

        productionRadio = findViewById(R.id.advanced_dynamic_detection_production);
        betaRadio = findViewById(R.id.advanced_dynamic_detection_beta);
        qaRadio = findViewById(R.id.advanced_dynamic_detection_qa);

        long currentRunlevel = ZipsStatistics.getLStat("STAT_DYNAMIC_RUNLEVEL");

        // 3 selects QA and 2 selects beta; any other stored value selects production.
        if (currentRunlevel == 3) {
            qaRadio.setChecked(true);
        } else if (currentRunlevel == 2) {
            betaRadio.setChecked(true);
        } else {
            productionRadio.setChecked(true);
        }

        // The QA option is only visible in builds where Version.IS_RELEASE_VER is false.
        qaRadio.setVisibility(Version.IS_RELEASE_VER ? View.GONE : View.VISIBLE);
        definitionDateView = findViewById(R.id.advanced_dynamic_detection_definition_date);
    }

    /**
     * Acts only when the clicked radio button becomes checked. It maps the button id to run level
     * 1, 2 or 3, and keeps the previous level for any other id. The level is stored and an event
     * submitted only when it changes; switching from beta to QA stores 3 and submits
     * {"runlevel":3}, while tapping the current level does nothing.
     */
    public void onDynamicDetectionRunlevelClicked(View view) {

        boolean checked = ((RadioButton) view).isChecked();

        if (checked) {

            long runLevelPrev = ZipsStatistics.getLStat("STAT_DYNAMIC_RUNLEVEL");
            long runLevelNew = runLevelPrev;

            if (view.getId() == R.id.advanced_dynamic_detection_production) {
                runLevelNew = 1L;
            }

            if (view.getId() == R.id.advanced_dynamic_detection_beta) {
                runLevelNew = 2L;
            }

            if (view.getId() == R.id.advanced_dynamic_detection_qa) {
                runLevelNew = 3L;
            }

            if (runLevelNew != runLevelPrev) {
                ZLog.d("onDynamicDetectionRunlevelClicked new " + runLevelNew);
                ZipsStatistics.setStat("STAT_DYNAMIC_RUNLEVEL", runLevelNew);

                JSONObject eventObj = new JSONObject();

                try {
                    eventObj.put("runlevel", runLevelNew);
                    ZDeviceEvents.submit("com.prinevia.zdd.runlevel.changed", eventObj.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Closes the screen only when it is the task root, after launching the start activity;
     * otherwise the click has no effect.
     */
    private final View.OnClickListener homeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            //return to home screen
            if (isTaskRoot()) {
                startActivity(ActivityUtils.getLaunchIntent(getApplicationContext()));
                finish();
            }
        }
    };

    /**
     * Sticky delivery means the last posted state is applied as soon as the activity registers in
     * onResume.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(DetectionStateChangedEvent event) {
        engineStateView.setText(event.getNewState().engineState.name());
    }

    /**
     * Every statistics event reruns updateDetails in full, which also starts another sinkhole
     * thread.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(ZipsStatisticsEvent event) {
        updateDetails();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with register in onResume, so events only reach the screen while it is in the
        // foreground.
        BusHelper.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        BusHelper.register(this);
        updateDetails();
    }
}
