/*
 * Shows the apps-safety detail screen: up to four collapsible sections listing active app threats
 * (out-of-compliance, suspected malicious, sideloaded, and accessibility or device-admin apps),
 * plus the malware scan status and the last manual-scan date. onResume either switches to
 * ManualScanFragment or refreshes the scan status and registers with the event bus, and onPause
 * unregisters, so events reach the fragment only while it is resumed. A ThreatEvent triggers
 * loadThreatLists. That method queries each enabled threat type on its own background thread and
 * posts the result back to the matching container for fillThreatContainer. fillThreatContainer
 * inflates the rows and then calls bindAppItem to set the count, the severity icon and the expand
 * behaviour. The view fields are assigned in onCreateView and read by the other UI methods, so
 * those must run only after the view exists.
 */
package com.prinevia.zips.ui.apps;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.ThreatState;
import com.prinevia.zips.base.ActivityUtils;
import com.prinevia.zips.base.BaseTopBarFragment;
import com.prinevia.zips.bus.BusHelper;
import com.prinevia.zips.bus.events.SetUiEvent;
import com.prinevia.zips.bus.events.ThreatEvent;
import com.prinevia.zips.bus.events.ZipsStatisticsEvent;
import com.prinevia.zips.ui.util.AppUtils2;
import com.prinevia.zips.ui.util.IconLoader;
import com.prinevia.zips.ui.util.ShieldStatusView;
import com.prinevia.zips.ui.util.ViewAnimations;

import gov.nyc.zips.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AppsDetailFragment extends BaseTopBarFragment {

    /**
     * Header status helper; it is created in onCreateView and updated for the APPS scope on each
     * ThreatEvent.
     */
    private ShieldStatusView statusHelper;
    /**
     * The four section headers. Each one's tag holds its label string, set in onCreateView and
     * read back by bindAppItem as the section heading.
     */
    private LinearLayout sideloadedAppsContainer;
    private LinearLayout maliciousAppsContainer;
    private LinearLayout deviceAdminContainer;
    private LinearLayout oocAppsContainer;
    /**
     * Stays visible while scanning, but setScanClickListener swaps its listener on every
     * refreshScanStatus so a click only opens the manual scan after a completed scan.
     */
    private View manualScanButton;

    /**
     * Scan status views written by refreshScanStatus and read back by updateContentDescriptions.
     */
    private View lastScanContainer;
    private TextView lastScanText;
    private TextView signatureText;
    private TextView scanTitleText;
    private ImageView scanStatusIcon;

    @Override
    public CharSequence getTitle(Context context) {
        return context.getString(R.string.apps_safety);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.detail_app, container, false);

        lastScanContainer = v.findViewById(R.id.lastScan_container);
        signatureText = v.findViewById(R.id.apps_detail_signature_update);
        lastScanText = v.findViewById(R.id.apps_detail_last_scan);
        scanTitleText = v.findViewById(R.id.apps_text_name);
        scanStatusIcon = v.findViewById(R.id.scan_status_image);
        manualScanButton = v.findViewById(R.id.manual_scan);
        View shieldViewGroup = v.findViewById(R.id.shield_container);

        // Visibility is posted as shown right away; the APPS scope details arrive later with the
        // first ThreatEvent.
        statusHelper = new ShieldStatusView(v.findViewById(R.id.status_container));
        statusHelper.postVisibility(true);

        // The null check skips hiding when the layout has no shield container.
        if (ActivityUtils.getHostOrDefault().isManualScanShown() && shieldViewGroup != null) {
            shieldViewGroup.setVisibility(View.GONE);
        }

        maliciousAppsContainer = v.findViewById(R.id.malicious_apps_container);
        // bindAppItem casts this tag to String, so it must stay a String.
        maliciousAppsContainer.setTag(getString(R.string.app_details_suspicious_app_label));

        sideloadedAppsContainer = v.findViewById(R.id.sideloaded_apps_container);
        sideloadedAppsContainer.setTag(getString(R.string.app_details_sideloaded_app_label));

        deviceAdminContainer = v.findViewById(R.id.device_admin_apps_container);
        deviceAdminContainer.setTag(getString(R.string.app_details_risky_app_label));

        oocAppsContainer = v.findViewById(R.id.ooc_apps_container);
        oocAppsContainer.setTag(getString(R.string.app_details_ooc_app_label));

        return v;
    }

    /**
     * Finishes a section once fillThreatContainer has filled its inner container. The label comes
     * from the header's tag, and the count is the number of rows. With rows, the header becomes an
     * expand/collapse toggle and shows a severity circle. With none, it shows a success icon and
     * stops taking clicks. The accessibility delegate mirrors that clickable state for screen
     * readers.
     */
    private void bindAppItem(View menuItem, ThreatSeverity severity) {
        LinearLayout container = menuItem.findViewById(R.id.app_recommendation_container);
        TextView itemLabelTextView = menuItem.findViewById(R.id.app_label);
        itemLabelTextView.setText((String) menuItem.getTag());

        int count = container.getChildCount();
        TextView detailTextView = menuItem.findViewById(R.id.app_detail);
        detailTextView.setText(Integer.toString(count));

        // True when the section is collapsed. It picks the chevron direction and, in the empty
        // case, whether a fade-out is needed. For example, an expanded section whose list just
        // became empty is faded closed.
        boolean useFade = container.getVisibility() != View.VISIBLE;
        ImageView icon = menuItem.findViewById(R.id.app_arrow);
        AccessibilityDelegateCompat delegate;

        if (container.getChildCount() != 0) {
            int iconResourceId;

            // CRITICAL maps to critical_circle, IMPORTANT to elevated_circle, and anything else,
            // including the LOW default for lists without those, to safe_circle.
            if (severity == ThreatSeverity.CRITICAL) {
                iconResourceId = R.drawable.critical_circle;
            } else if (severity == ThreatSeverity.IMPORTANT) {
                iconResourceId = R.drawable.elevated_circle;
            } else {
                iconResourceId = R.drawable.safe_circle;
            }

            icon.setBackgroundResource(iconResourceId);

            container.setClickable(true);
            menuItem.setClickable(true);
            menuItem.setOnClickListener(appsContainerListener);
            updateArrow(menuItem, useFade);

            // The override does not call super, so it only resets the host's focusable, clickable
            // and long-clickable flags each time an accessibility event is initialised.
            delegate = new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                    host.setFocusable(true);
                    host.setClickable(true);
                    host.setLongClickable(false);
                }
            };
        } else {
            // No apps found - set success icon, disable the container
            icon.setImageResource(R.drawable.ic_success);
            icon.setBackgroundResource(R.drawable.safe_circle);

            // Only a visible container needs fading; a collapsed one stays hidden.
            if (!useFade) {
                ViewAnimations.fadeOut(container, 100L);
            }
            container.setClickable(false);
            container.setOnClickListener(null);
            menuItem.setClickable(false);
            menuItem.setOnClickListener(null);

            delegate = new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                    host.setFocusable(true);
                    host.setClickable(false);
                    host.setLongClickable(false);
                }
            };
        }

        ViewCompat.setAccessibilityDelegate(menuItem, delegate);
    }

    /**
     * Changes only the foreground image of app_arrow. Its background keeps the severity circle
     * that bindAppItem set. true gives a down chevron and false an up chevron.
     */
    private void updateArrow(View menuItem, boolean isCollapsed) {
        ImageView image = menuItem.findViewById(R.id.app_arrow);
        image.setImageResource(isCollapsed ? R.drawable.ic_chevron_down : R.drawable.ic_chevron_up);
    }

    /**
     * Rebuilds one section from a threat list. It clears old rows, inflates one row per threat,
     * tracks the highest severity and finishes with bindAppItem. It touches views, so it must run
     * on the UI thread; loadThreatLists reaches it through container.post.
     */
    private void fillThreatContainer(LinearLayout menuItem, List<Threat> threats) {
        LinearLayout container = menuItem.findViewById(R.id.app_recommendation_container);
        container.removeAllViews();
        // Stays LOW when the list is empty. Otherwise the loop raises it, so the icon follows
        // the most severe threat in the list.
        ThreatSeverity severity = ThreatSeverity.LOW;
        LayoutInflater inflater = LayoutInflater.from(getContext());

        for (final Threat threat : threats) {
            View view = inflater.inflate(R.layout.detail_list_app_item, container, false);
            TextView tv = view.findViewById(R.id.ooc_detail_appname);
            ImageView imageView = view.findViewById(R.id.detail_app_icon);
            // When loadAppIcon reports failure, the icon is removed from layout instead of leaving
            // an empty slot.
            if (IconLoader.loadAppIcon(imageView, threat.getPackageName())) {
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
            }

            String name;
            // A threat whose malware file exists is labelled by file name, e.g. a path ending in
            // "x.apk" gives "x.apk". Otherwise the installed app name is looked up from the
            // package.
            if (AppUtils2.fileExists(threat.getMalwarePath())) {
                name = new File(threat.getMalwarePath()).getName();
            } else {
                name = AppUtils2.getAppName(getContext(), threat.getPackageName());
            }
            tv.setText(name);

            View.OnClickListener clickListener;
            // Both listeners post the same sticky THREAT_DETAIL event carrying the threat and
            // differ only in its title. With accessibility enabled the title is the threat type's
            // localized name; otherwise it is the apps_safety screen title.
            if (ZipsApp.getInstance().isAccessibilityEnabled()) {
                clickListener = v -> {
                    SetUiEvent event = SetUiEvent.THREAT_DETAIL;
                    event.putExtra("threat", threat);
                    event.putExtra("title", threat.getThreatType().getLocalizedString(getContext()));
                    BusHelper.postSticky(event);
                };
            } else {
                clickListener = v -> {
                    SetUiEvent event = SetUiEvent.THREAT_DETAIL;
                    event.putExtra("threat", threat);
                    event.putExtra("title", getString(R.string.apps_safety));
                    BusHelper.postSticky(event);
                };
            }

            view.setOnClickListener(clickListener);

            // Adding the row first makes getChildCount this row's 1-based position for the
            // description below, e.g. 2 of 3 for the second threat.
            container.addView(view);

            // Keep the highest severity seen as we iterate over the list.
            ThreatSeverity threatSeverity = threat.getThreatSeverity();
            // Traced for [LOW, IMPORTANT, CRITICAL, IMPORTANT]: LOW leaves it LOW, IMPORTANT
            // raises it, CRITICAL raises it again, and the last IMPORTANT is blocked by the !=
            // CRITICAL check, ending at CRITICAL.
            if (threatSeverity == ThreatSeverity.CRITICAL
                    || (threatSeverity == ThreatSeverity.IMPORTANT && severity != ThreatSeverity.CRITICAL)) {
                severity = threatSeverity;
            }

            // Set the text for accessibility users
            tv.setContentDescription(
                    getString(R.string.listitem_x_of_y, container.getChildCount(), threats.size())
                            + "   " + threat.getAppName());
        }

        // Called for an empty list too, so a section whose threats are gone switches to its
        // success state.
        bindAppItem(menuItem, severity);
    }

    /**
     * Toggles a section: a visible container fades out and a hidden one fades in. announce marks
     * an expansion, which with accessibility on speaks listitem_x_of_y with 0 and the row count.
     * updateArrow then gets !announce, giving an up chevron after expanding and a down chevron
     * after collapsing.
     */
    private final View.OnClickListener appsContainerListener = (view) -> {
        LinearLayout container = view.findViewById(R.id.app_recommendation_container);
        boolean announce = false;
        if (container.getVisibility() == View.VISIBLE) {
            ViewAnimations.fadeOut(container, 100L);
        } else {
            ViewAnimations.fadeIn(container, 100L);
            announce = true;
        }

        if (announce && ZipsApp.getInstance().isAccessibilityEnabled()) {
            // Set the text for accessibility users
            ZipsApp.getInstance().announceForAccessibility(
                    getString(R.string.listitem_x_of_y, 0, container.getChildCount()));
        }
        updateArrow(view, !announce);
    };

    /**
     * Each call replaces the button's listener and captures allowManual. With false, clicks do
     * nothing while the button stays visible. With true, a click shows ManualScanFragment and
     * posts a sticky MANUAL_SCAN event.
     */
    private void setScanClickListener(boolean allowManual) {
        manualScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (allowManual) {
                    ActivityUtils.getHostOrDefault().showFragment(new ManualScanFragment());
                    BusHelper.postSticky(SetUiEvent.MANUAL_SCAN);
                }
            }
        });
    }

    /**
     * A type counts only when statistics collection is on for it and its detection severity is not
     * HIDDEN. The first check short-circuits the second. It is also called from the risky-apps
     * background thread.
     */
    private boolean isStatEnabled(ThreatType type) {
        if (!ZipsStatistics.getInstance(getContext()).getCollectStat(type)) {
            return false;
        }
        return ZDetectionInternal.getThreatSeverity(type) != ThreatSeverity.HIDDEN;
    }

    /**
     * A CRITICAL sideloaded threat is kept even when its package is ignored; any other one is kept
     * only if its package is not ignored. Runs on the background thread started in
     * loadThreatLists.
     */
    private List<Threat> getNonIgnoredSideloaded() {
        List<Threat> sideloadedApps = new ArrayList<>();
        List<Threat> activeThreats = ThreatUtil.getActiveThreats(ThreatType.SIDELOADED_APP);
        for (Threat threat : activeThreats) {
            if (threat.getThreatSeverity() == ThreatSeverity.CRITICAL
                    || !ZipsApp.getInstance().isIgnored(threat.getPackageName())) {
                sideloadedApps.add(threat);
            }
        }
        return sideloadedApps;
    }

    /**
     * Each enabled section gets its own thread, which keeps the queries off the UI thread. Results
     * are posted back independently, so sections may fill in any order. A disabled section is
     * faded out instead.
     */
    private void loadThreatLists() {
        if (isStatEnabled(ThreatType.OUT_OF_COMPLIANCE_APP)) {
            new Thread(() -> {
                List<Threat> oocThreats = ThreatUtil.getActiveThreats(ThreatType.OUT_OF_COMPLIANCE_APP);
                oocAppsContainer.post(() -> fillThreatContainer(oocAppsContainer, oocThreats));
            }).start();
        } else {
            ViewAnimations.fadeOut(oocAppsContainer);
        }

        if (isStatEnabled(ThreatType.APK_SUSPECTED)) {
            new Thread(() -> {
                List<Threat> maliciousThreats = ThreatUtil.getActiveThreats(ThreatType.APK_SUSPECTED);
                maliciousAppsContainer.post(() -> fillThreatContainer(maliciousAppsContainer, maliciousThreats));
            }).start();
        } else {
            ViewAnimations.fadeOut(maliciousAppsContainer);
        }

        if (isStatEnabled(ThreatType.SIDELOADED_APP)) {
            new Thread(() -> {
                List<Threat> sideloaded = getNonIgnoredSideloaded();
                sideloadedAppsContainer.post(() -> fillThreatContainer(sideloadedAppsContainer, sideloaded));
            }).start();
        } else {
            ViewAnimations.fadeOut(sideloadedAppsContainer);
        }

        // The risky section merges accessibility-enabled and device-admin threats into one list.
        // Each type is checked again inside the thread, so a type whose statistic is off adds
        // nothing even when the other enabled the section.
        boolean showRisky = isStatEnabled(ThreatType.ACCESSIBILITY_ENABLED_APP) || isStatEnabled(ThreatType.DEVICE_ADMIN_ENABLED_APP);

        if (showRisky) {
            new Thread(() -> {
                List<Threat> riskyThreats = new ArrayList<>();
                if (isStatEnabled(ThreatType.ACCESSIBILITY_ENABLED_APP)) {
                    riskyThreats.addAll(ThreatUtil.getActiveThreats(ThreatType.ACCESSIBILITY_ENABLED_APP));
                }
                if (isStatEnabled(ThreatType.DEVICE_ADMIN_ENABLED_APP)) {
                    riskyThreats.addAll(ThreatUtil.getActiveThreats(ThreatType.DEVICE_ADMIN_ENABLED_APP));
                }
                deviceAdminContainer.post(() -> fillThreatContainer(deviceAdminContainer, riskyThreats));
            }).start();
        } else {
            ViewAnimations.fadeOut(deviceAdminContainer);
        }
    }

    /**
     * The scan block shows only when collection is on for APK_SUSPECTED or SIDELOADED_APP;
     * otherwise it and the button are hidden and their text is left as it was. The manual-scan
     * line below and the content descriptions are refreshed in both cases.
     */
    protected void refreshScanStatus() {
        if (ZipsStatistics.getInstance(getContext()).getCollectStat(ThreatType.APK_SUSPECTED) || ZipsStatistics.getInstance(getContext()).getCollectStat(ThreatType.SIDELOADED_APP)) {
            lastScanContainer.setVisibility(View.VISIBLE);
            manualScanButton.setVisibility(View.VISIBLE);

            // There are three states. A percent strictly between 0 and 100, e.g. 42, means a scan
            // is in progress. A non-zero date or a percent of exactly 100 means completed.
            // Anything else means not yet scanned. Only the completed state enables manual scan.
            if (ZipsStatistics.getLStat("STAT_MALWARE_PERCENT") > 0
                    && ZipsStatistics.getLStat("STAT_MALWARE_PERCENT") < 100) {
                lastScanText.setText(R.string.scan_in_progress);
                scanTitleText.setText(R.string.scan_in_progress);

                // Starts the rotation only when none is attached, so repeated refreshes during a
                // scan do not restart it.
                if (scanStatusIcon.getAnimation() == null) {
                    scanStatusIcon.setVisibility(View.VISIBLE);
                    scanStatusIcon.startAnimation(
                            AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_circle_center));
                }
                setScanClickListener(false);
            } else if (ZipsStatistics.getLStat("STAT_MALWARE_DATE") != 0
                            || ZipsStatistics.getLStat("STAT_MALWARE_PERCENT") == 100) {
                scanTitleText.setText(R.string.scan_completed);
                scanStatusIcon.clearAnimation();
                scanStatusIcon.setVisibility(View.GONE);
                setScanClickListener(true);

                lastScanText.setText(
                        ZipsStatistics.formatDateStatistic(getActivity(), "STAT_MALWARE_DATE"));
            } else {
                scanTitleText.setText(R.string.not_yet_scanned);
                lastScanText.setText(R.string.not_yet_scanned);
                scanStatusIcon.clearAnimation();
                scanStatusIcon.setVisibility(View.GONE);
                setScanClickListener(false);
            }
        } else {
            lastScanContainer.setVisibility(View.GONE);
            manualScanButton.setVisibility(View.GONE);
        }

        // signatureText shows the STAT_MANUAL_MALWARE_DATE value formatted as a date, or the
        // unknown string when it is 0 or negative.
        long lastManualScan = ZipsStatistics.getLStat("STAT_MANUAL_MALWARE_DATE");
        String lastSignatureText = (lastManualScan > 0) ? ZipsStatistics.formatDate(
                getContext(), lastManualScan) : getString(R.string.unknown);
        signatureText.setText(lastSignatureText);

        // Runs last because the descriptions copy text set above.
        updateContentDescriptions();
    }

    /**
     * Views are looked up through the activity rather than the fragment's root, and each is
     * null-checked so an absent view is skipped. The text is copied from the TextViews, so this
     * must run after they are set. An empty signature text is described as not_found.
     */
    private void updateContentDescriptions() {
        // Set content descriptions for the text
        View itemView = getActivity().findViewById(R.id.appScan_title_container);
        if (itemView != null) {
            itemView.setContentDescription(scanTitleText.getText());
        }

        final View lastScanView = getActivity().findViewById(R.id.lastScan_container);
        if (lastScanView != null) {
            lastScanView.setContentDescription(getString(R.string.last_scan) 
                    + " " + lastScanText.getText());
        }

        final View lastSignatureView = getActivity().findViewById(R.id.lastSignature_container);
        if (lastSignatureView != null) {
            String appScan = TextUtils.isEmpty(signatureText.getText())
                    ? getString(R.string.not_found) : signatureText.getText().toString();
            lastSignatureView.setContentDescription(getString(R.string.last_signature_update) + " " + appScan);
        }

        final View appsView = getActivity().findViewById(R.id.appProtection_container);
        if (appsView != null) {
            appsView.setContentDescription(getString(R.string.app_protection_title)
                    + " " + getString(R.string.enabled));
        }
    }

    /**
     * Sticky, so the latest ThreatEvent is delivered as soon as onResume registers. It arrives on
     * a background thread, so all view work is posted to scanTitleText's UI thread. With an active
     * critical threat, only the title changes to malicious_apps_found and refreshScanStatus is
     * skipped. In either case the lists and the APPS shield status are then reloaded.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.BACKGROUND)
    public void onEvent(ThreatEvent event) {
        ThreatState state = event.getThreatState();

        scanTitleText.post(() -> {
            if (state.getThreatStatus().hasActiveCriticalThreat()) {
                scanTitleText.setText(R.string.malicious_apps_found);
            } else {
                refreshScanStatus();
            }
            loadThreatLists();
            statusHelper.setScopeStatus(ShieldStatusView.ShieldScope.APPS, state);
            statusHelper.setStatusDetail2(ShieldStatusView.ShieldScope.APPS, state);

            // Update the content descriptions for accessibility users
            updateContentDescriptions();
        });
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(ZipsStatisticsEvent event) {
        // Only a change to STAT_MALWARE_DATE refreshes; MAIN delivery lets it update views
        // directly.
        if (TextUtils.equals(event.getTag(), "STAT_MALWARE_DATE")) {
            refreshScanStatus();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register in onResume, so no events arrive while paused.
        BusHelper.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Once a manual-scan date exists and that screen is not already shown, the fragment
        // switches to ManualScanFragment. In that case it neither refreshes nor registers for
        // events. Otherwise registering replays the sticky events.
        if (ZipsStatistics.getLStat("STAT_MANUAL_MALWARE_DATE") > 0
                && !ActivityUtils.getHostOrDefault().isManualScanShown()) {
            ActivityUtils.getHostOrDefault().showFragment(new ManualScanFragment(), false);
        } else {
            refreshScanStatus();
            BusHelper.register(this);

            updateContentDescriptions();
        }
    }
}
