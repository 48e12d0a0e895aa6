/*
 * Shows the device's security state: static hardware and OS details, a shield status card, and one
 * expandable row per device threat type. onCreateView inflates the layout and binds each row.
 * Binding stores the row's default text id, recommendation text id and value mode as view tags,
 * which later updates read back. onResume registers this fragment on the event bus, which hands
 * over the sticky ThreatEvent on the main thread. processThreatEvent then refreshes the card and
 * passes each row to applyThreatStatus. That method loads the active threats on a worker thread
 * and posts the result back to the row, and onPause unregisters the fragment.
 */
package com.prinevia.zips.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinevia.zdetection.SupportedFeatures;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.threats.HostThreatClassification;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.ChromeUtil;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.base.ActivityUtils;
import com.prinevia.zips.base.BaseTopBarFragment;
import com.prinevia.zips.bus.BusHelper;
import com.prinevia.zips.bus.events.ThreatEvent;
import com.prinevia.zips.ui.util.DeviceNameUtil;
import com.prinevia.zips.ui.util.DisplayStrings;
import com.prinevia.zips.ui.util.ExpandableTextView;
import com.prinevia.zips.ui.util.ShieldStatusView;
import com.prinevia.zips.ui.util.ShieldStatusView.ShieldScope;

import gov.nyc.zips.R;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A fragment with a shield image and device security scan results
 */
public class DeviceDetailFragment extends BaseTopBarFragment {
    /**
     * Chooses how a row's value text is filled. YES_NO shows whether the row's threat is active.
     * ENABLED_DISABLED shows a device setting read from the host threat classification, or the
     * calculating text while no classification exists yet.
     */
    private enum ValueMode {
        YES_NO,
        ENABLED_DISABLED
    }

    /**
     * Scan summary views, looked up in bindAppViews and filled in onResume; any of them is null
     * when the layout lacks its id.
     */
    private TextView appNameText;
    private TextView lastScanText;
    private TextView signatureUpdateText;

    /**
     * Row containers assigned in bindDeviceStatusViews. applyThreatStatus compares them by
     * identity against the row it was given to pick row-specific logic, so each field must hold
     * exactly the view passed for that row.
     */
    private View compromisedContainer;
    private View rootedContainer;
    private View stagefrightContainer;
    private View usbContainer;
    private View verifyAppsContainer;
    private View developerContainer;
    private View thirdPartyContainer;
    private View encryptedContainer;
    private View screenLockContainer;
    private View vulnerableOsContainer;
    private View blueborneContainer;

    /**
     * Created in setupView, before the fragment can receive events; processThreatEvent and
     * hideActionContainer both write to it.
     */
    private ShieldStatusView statusCard;

    /**
     * Tags set here are the only source of the row's texts and mode for applyThreatStatus, which
     * casts them back to int and ValueMode. A null view, from an id missing in the layout, is
     * skipped without error.
     */
    private void bindDetailRow(final View view, int labelText, int defaultText, int recomendationText, ValueMode mode) {
        if (view != null) {
            // store references to the contemt in the view
            view.setTag(R.id.default_text, defaultText);
            view.setTag(R.id.recommendation_text, recomendationText);
            view.setTag(R.id.value_type, mode);

            // fill the text and set the visual properties
            TextView labelView = view.findViewById(R.id.device_detail_label);
            if (labelView != null) {
                labelView.setText(labelText);
            }

            ExpandableTextView expandedText = view.findViewById(R.id.device_detail_recommendation);
            if (expandedText != null) {
                // Sets the recommendation's collapsed range and routes expand clicks from the
                // whole row, so tapping anywhere on the row toggles it.
                expandedText.setCollapsedRange(0, 10);
                expandedText.setOnExpandViewClick(view);
            }
        }
    }

    /**
     * UNKNOWN bypasses the hidden and not-collected gate, so that row is always processed. Any
     * other type whose severity is HIDDEN or whose stat collection is off makes the row GONE and
     * returns before any thread is started.
     */
    private void applyThreatStatus(final View view, final ThreatType threatType) {
        String message = "setMenuItemContents(): " + threatType.name();
        if (threatType != ThreatType.UNKNOWN) {
            if (ZDetectionInternal.getThreatSeverity(threatType) == ThreatSeverity.HIDDEN
                    || !ZipsStatistics.getInstance(getContext()).getCollectStat(threatType)) {
                view.setVisibility(View.GONE);
                String hiddenMessage = "\t:" + threatType.name() + " is disabled. Hiding.";
                return;
            }
        }

        // get the views to update
        final TextView labelView = view.findViewById(R.id.device_detail_label);
        final TextView valueView = view.findViewById(R.id.device_detail_text);
        final ValueMode mode = (ValueMode) view.getTag(R.id.value_type);
        final ExpandableTextView recomendationView = view.findViewById(R.id.device_detail_recommendation);
        final ImageView arrowView = view.findViewById(R.id.device_detail_arrow);

        // use a separate thread to read the active threats
        new Thread(() -> {

            // load the active threats of this type
            final List<?> activeThreats = ThreatUtil.getActiveThreats(threatType);

            // display the threat state in the UI
            view.post(() -> {
                // The fragment may have been detached while the worker ran. getString needs an
                // attached fragment, so the update is dropped in that case.
                if (!isAdded()) {
                    return;
                }

                // setup the default state of the view
                ThreatSeverity severity = ZDetectionInternal.getThreatSeverity(threatType);
                // With no host classification, a non-empty active list selects the recommendation
                // text and an empty one selects the default text.
                boolean threatActive = activeThreats.size() > 0;

                // number of threats active means we have a problem
                Spanned recommendationText = Html.fromHtml(getString(threatActive
                        ? (int) view.getTag(R.id.recommendation_text)
                        : (int) view.getTag(R.id.default_text)));

                // now update the build in threats with their actual values
                HostThreatClassification threatClassification = null;

                // read the classification from the last threat event
                ThreatEvent threatEvent = BusHelper.getSticky(ThreatEvent.class);

                if (threatEvent != null) {
                    threatClassification = threatEvent.getThreatState().getClassification();
                }

                if (threatClassification != null) {
                    // Three rows take their state from the classification instead of the active
                    // list. Compromised also forces CRITICAL severity.
                    if (view == compromisedContainer) {
                        threatActive = threatClassification.isCompromised();
                        if (threatActive) {
                            recommendationText = Html.fromHtml(getString((int) view.getTag(R.id.recommendation_text)));
                            severity = ThreatSeverity.CRITICAL;
                        }
                    } else if (view == rootedContainer) {
                        threatActive = threatClassification.isRooted();
                        if (threatActive) {
                            recommendationText = Html.fromHtml(getString((int) view.getTag(R.id.recommendation_text)));
                        }
                    } else if (view == vulnerableOsContainer) {
                        // Covers three cases: non-upgradable and vulnerable, not vulnerable, and
                        // vulnerable but upgradable. In the vulnerable cases "[os_version]" in the
                        // string is replaced with Build.VERSION.RELEASE, for example "9", before
                        // HTML parsing. Severity comes from whichever of the two OS threat types
                        // matches.
                        if (threatClassification.isOSNonupgradableAndVulnerable()) {
                            recommendationText = Html.fromHtml(getString(R.string.recommendation_vulnerable_os_not_upgradeable).replace("[os_version]", Build.VERSION.RELEASE));
                            threatActive = true;
                            severity = ZDetectionInternal.getThreatSeverity(ThreatType.VULNERABLE_NON_UPGRADEABLE_ANDROID_VERSION);
                        } else if (!threatClassification.isOSVulnerable()) {
                            recommendationText = Html.fromHtml(getString(R.string.device_default_vulnerable_os));
                            threatActive = false;
                        } else {
                            recommendationText = Html.fromHtml(getString(R.string.recommendation_vulnerable_os).replace("[os_version]", Build.VERSION.RELEASE));
                            threatActive = true;
                            severity = ZDetectionInternal.getThreatSeverity(ThreatType.ANDROID_NOT_UPDATED);
                        }
                    }
                }

                // set the text
                recomendationView.setText(recommendationText);
                // YES_NO mirrors threatActive. ENABLED_DISABLED shows the raw setting, so the USB
                // row shows "enabled" when ADB is on, regardless of whether the threat list is
                // empty.
                if (mode == ValueMode.YES_NO) {
                    String displayString = DisplayStrings.getYesNoText(getActivity(), threatActive);
                    valueView.setText(displayString);
                } else {
                    if (threatClassification == null) {
                        // no details on the threat yet
                        valueView.setText(R.string.calculating);
                    } else {
                        if (view == usbContainer) {
                            String displayString = DisplayStrings.getEnabledText(getActivity(), threatClassification.isAdbEnabled());
                            valueView.setText(displayString);
                        } else if (view == verifyAppsContainer) {
                            String displayString = DisplayStrings.getEnabledText(getActivity(), threatClassification.isVerifyAppsEnabled());
                            valueView.setText(displayString);
                        } else if (view == thirdPartyContainer) {
                            String displayString = DisplayStrings.getEnabledText(getActivity(), threatClassification.supportsThirdPartyApps());
                            valueView.setText(displayString);
                        } else if (view == developerContainer) {
                            String displayString = DisplayStrings.getEnabledText(getActivity(), threatClassification.isDeveloperMode());
                            valueView.setText(displayString);
                        } else if (view == encryptedContainer) {
                            String displayString = DisplayStrings.getEnabledText(getActivity(), threatClassification.isEncryptedEnabled());
                            valueView.setText(displayString);
                        } else if (view == screenLockContainer) {
                            String displayString = DisplayStrings.getEnabledText(getActivity(), threatClassification.isPasscodeEnabled());
                            valueView.setText(displayString);
                        } else {
                            String unknownMessage = "Don't recognize this type: " + view;
                        }
                    }
                }

                recomendationView.setExpandIndicator(arrowView, R.drawable.ic_chevron_down, R.drawable.ic_chevron_up);

                // Only an active row gets a warning colour: CRITICAL maps to the critical circle
                // and IMPORTANT to the elevated one. Every other severity, and any inactive row,
                // gets the safe circle.
                if (threatActive) {
                    if (severity == ThreatSeverity.CRITICAL) {
                        arrowView.setBackgroundResource(R.drawable.critical_circle);
                    } else if (severity == ThreatSeverity.IMPORTANT) {
                        arrowView.setBackgroundResource(R.drawable.elevated_circle);
                    } else {
                        arrowView.setBackgroundResource(R.drawable.safe_circle);
                    }
                } else {
                    arrowView.setBackgroundResource(R.drawable.safe_circle);
                }

                // set the content description for the row
                String description = labelView.getText().toString() + valueView.getText().toString();
                if (recomendationView.isExpanded()) {
                    description = description + recommendationText;
                }
                view.setContentDescription(description);
            });
        }).start();
    }

    /**
     * Updates the shield card, then every row, for each threat event. The vulnerable OS row is
     * gated by ANDROID_NOT_UPDATED, or by the non-upgradable type when that one is hidden or not
     * collected, matching its visibility at bind time.
     */
    private void processThreatEvent(ThreatEvent event) {
        // Rows are dispatched one by one, each with its own worker thread, so rows may finish
        // updating in any order.
        String message = "processThreatEvent: " + event;
        statusCard.setScopeStatus(ShieldScope.DEVICE, event.getThreatState());
        statusCard.setStatusDetail2(ShieldScope.DEVICE, event.getThreatState());
        applyThreatStatus(rootedContainer, ThreatType.DEVICE_ROOTED);
        // The compromised row passes UNKNOWN so the visibility gate is skipped. Its state comes
        // entirely from the classification branch.
        applyThreatStatus(compromisedContainer, ThreatType.UNKNOWN);
        applyThreatStatus(stagefrightContainer, ThreatType.STAGEFRIGHT_VULNERABLE);
        applyThreatStatus(usbContainer, ThreatType.USB_DEBUGGING_ON);
        applyThreatStatus(verifyAppsContainer, ThreatType.GOOGLE_PLAY_PROTECT_DISABLED);
        applyThreatStatus(developerContainer, ThreatType.DEVELOPER_OPTIONS_ON);
        applyThreatStatus(thirdPartyContainer, ThreatType.UNKNOWN_SOURCES_ON);
        applyThreatStatus(encryptedContainer, ThreatType.ENCRYPTION_NOT_ENABLED);
        applyThreatStatus(screenLockContainer, ThreatType.PASSCODE_NOT_ENABLED);
        // For example, if ANDROID_NOT_UPDATED is hidden, the row is checked against
        // VULNERABLE_NON_UPGRADEABLE_ANDROID_VERSION and stays visible unless that type is also
        // hidden or not collected.
        final ThreatType vulnerableOsType = (ZDetectionInternal.getThreatSeverity(ThreatType.ANDROID_NOT_UPDATED) == ThreatSeverity.HIDDEN
                || !ZipsStatistics.getInstance(getContext()).getCollectStat(ThreatType.ANDROID_NOT_UPDATED))
                ? ThreatType.VULNERABLE_NON_UPGRADEABLE_ANDROID_VERSION : ThreatType.ANDROID_NOT_UPDATED;
        applyThreatStatus(vulnerableOsContainer, vulnerableOsType);
        applyThreatStatus(blueborneContainer, ThreatType.BLUEBORNE_VULNERABLE);
    }

    /**
     * Lookups only; the texts are set in onResume so they refresh each time the screen returns.
     */
    private void bindAppViews(View view) {
        signatureUpdateText = view.findViewById(R.id.apps_detail_signature_update);
        lastScanText = view.findViewById(R.id.apps_detail_last_scan);
        appNameText = view.findViewById(R.id.apps_text_name);
    }

    /**
     * Each row is looked up, then bound with its label, default text, recommendation text and
     * mode. Some rows are then shown or hidden by platform, feature support or stats.
     */
    private void bindDeviceStatusViews(View view) {
        developerContainer = view.findViewById(R.id.developer_detail_container);
        bindDetailRow(developerContainer, R.string.developer_mode, R.string.device_default_developer_mode, R.string.recommendation_developer, ValueMode.ENABLED_DISABLED);

        usbContainer = view.findViewById(R.id.usb_detail_container);
        bindDetailRow(usbContainer, R.string.usb_debug_mode, R.string.device_default_usb_enabled, R.string.recommendation_usb_debug, ValueMode.ENABLED_DISABLED);

        verifyAppsContainer = view.findViewById(R.id.verify_apps_detail_container);
        bindDetailRow(verifyAppsContainer, R.string.verify_apps, R.string.device_default_verify_apps_enabled, R.string.recommendation_verify_apps, ValueMode.ENABLED_DISABLED);

        thirdPartyContainer = view.findViewById(R.id.thirdparty_detail_container);
        bindDetailRow(thirdPartyContainer, R.string.third_party_app_store, R.string.device_default_thirdparty, R.string.recommendation_thirdparty, ValueMode.ENABLED_DISABLED);
        // Shown only below API 26; from Android 8.0 the global unknown-sources setting was
        // replaced by a per-app install permission.
        if (thirdPartyContainer != null) {
            if (Build.VERSION.SDK_INT < 26) {
                thirdPartyContainer.setVisibility(View.VISIBLE);
            } else {
                thirdPartyContainer.setVisibility(View.GONE);
            }
        }

        compromisedContainer = view.findViewById(R.id.compromised_detail_container);
        bindDetailRow(compromisedContainer, R.string.compromised, R.string.device_default_compromised, R.string.recommendation_compromised, ValueMode.YES_NO);

        encryptedContainer = view.findViewById(R.id.encrypted_detail_container);
        bindDetailRow(encryptedContainer, R.string.device_encryption, R.string.device_default_encryption, R.string.recommendation_encryption, ValueMode.ENABLED_DISABLED);

        rootedContainer = view.findViewById(R.id.rooted_detail_container);
        bindDetailRow(rootedContainer, R.string.device_rooted, R.string.device_default_rooted, R.string.recommendation_jailbroken, ValueMode.YES_NO);

        stagefrightContainer = view.findViewById(R.id.stagefright_detail_container);
        bindDetailRow(stagefrightContainer, R.string.stagefright_vulnerable, R.string.device_default_stagefright, R.string.recommendation_stagefright, ValueMode.YES_NO);

        screenLockContainer = view.findViewById(R.id.screenlock_detail_container);
        bindDetailRow(screenLockContainer, R.string.screen_lock, R.string.device_default_screenlock, R.string.recommendation_screenlock, ValueMode.ENABLED_DISABLED);
        // On Chrome OS the screen lock row is hidden at bind time.
        if (ChromeUtil.isChromeOs(getContext())) {
            screenLockContainer.setVisibility(View.GONE);
        }

        vulnerableOsContainer = view.findViewById(R.id.vulnerable_os_detail_container);
        bindDetailRow(vulnerableOsContainer, R.string.vulnerable_os_version, R.string.device_default_vulnerable_os, R.string.recommendation_vulnerable_os, ValueMode.YES_NO);
        if (vulnerableOsContainer != null) {
            // Both stats default to true when unset. The row counts as removed only when both OS
            // stats are off, and as disabled only when both OS types are HIDDEN. It stays visible
            // if the feature is supported and at least one type remains usable.
            final boolean vulnerableOsRemoved = !ZipsStatistics.getBooleanStat("STAT_ANDROID_NOT_UPDATED_ENABLED", true) &&
                    !ZipsStatistics.getBooleanStat("STAT_VULNERABLE_OS_NON_UPGRADABLE_ENABLED", true);
            final boolean vulnerableOsDisabled = ZDetectionInternal.getThreatSeverity(ThreatType.VULNERABLE_NON_UPGRADEABLE_ANDROID_VERSION) == ThreatSeverity.HIDDEN &&
                    ZDetectionInternal.getThreatSeverity(ThreatType.ANDROID_NOT_UPDATED) == ThreatSeverity.HIDDEN;
            final boolean setVulnerableVisible = SupportedFeatures.isSupported(SupportedFeatures.FEATURE.VULNERABLE_OS)
                    && !vulnerableOsRemoved
                    && !vulnerableOsDisabled;

            vulnerableOsContainer.setVisibility(setVulnerableVisible ? View.VISIBLE : View.GONE);
        }

        blueborneContainer = view.findViewById(R.id.vulnerable_blueborne_detail_container);
        bindDetailRow(blueborneContainer, R.string.vulnerable_blueborne_version, R.string.device_default_vulnerable_blueborne, R.string.recommendation_vulnerable_blueborne, ValueMode.YES_NO);
        if (blueborneContainer != null) {
            // The Blueborne row depends only on feature support here; applyThreatStatus can still
            // hide it later by severity or stat.
            blueborneContainer.setVisibility(SupportedFeatures.isSupported(SupportedFeatures.FEATURE.VULNERABLE_BLUEBORNE) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Fills static device details: the device name, the Android release, Build.ID as the firmware
     * version, and the "os.version" system property as the kernel version. Each optional container
     * gets a spoken content description built from its label and value.
     */
    private void bindDeviceInfo(View view) {
        final TextView deviceNameText = view.findViewById(R.id.device_text_name);
        deviceNameText.setText(DeviceNameUtil.getDeviceName());

        View androidNameContainer = view.findViewById(R.id.android_name_container);
        if (androidNameContainer != null) {
            TextView androidName = view.findViewById(R.id.device_detail_name);
            androidName.setText(DeviceNameUtil.getDeviceName());

            TextView androidVersion = view.findViewById(R.id.device_detail_android_version);
            androidVersion.setText(android.os.Build.VERSION.RELEASE);
            androidNameContainer.setContentDescription("Device Name: " + androidName.getText()
                    + "       Version: " + androidVersion.getText());
        }

        View versionContainer = view.findViewById(R.id.version_container);
        if (versionContainer != null) {
            TextView firmwareVersion = view.findViewById(R.id.device_detail_firmware_version);
            firmwareVersion.setText(android.os.Build.ID);
            TextView firmwareName = view.findViewById(R.id.version_label);
            versionContainer.setContentDescription(firmwareName.getText()
                    + "       " + firmwareVersion.getText());
        }

        View kernelVersionCotainer = view.findViewById(R.id.kernel_version_container);
        if (kernelVersionCotainer != null) {
            TextView kernelVersion = view.findViewById(R.id.device_detail_kernel_version);
            kernelVersion.setText(System.getProperty("os.version"));
            TextView kernelLabel = view.findViewById(R.id.kernel_version_label);
            kernelVersionCotainer.setContentDescription(kernelLabel.getText()
                    + "       " + kernelVersion.getText());
        }

        View protectionContainer = view.findViewById(R.id.protection_enabled_container);
        // The protection row's texts come from the layout; only its combined content description
        // is built here.
        if (protectionContainer != null) {
            TextView labelText = view.findViewById(R.id.device_detail_protection_label);
            TextView protectText = view.findViewById(R.id.device_detail_protection_text);
            protectionContainer.setContentDescription(labelText.getText() + "    "
                    + protectText.getText());
        }
    }

    /**
     * Rows are bound before the status card is created, and all of it happens inside onCreateView.
     * So every field an event touches is set before onResume registers for events.
     */
    protected void setupView(View view) {
        bindDeviceInfo(view);
        bindDeviceStatusViews(view);
        bindAppViews(view);

        statusCard = new ShieldStatusView(view.findViewById(R.id.status_container));
        statusCard.postVisibility(true);
        // the card is hidden when the host shows the dashboard beside this screen
        statusCard.setVisible(!ActivityUtils.getHostOrDefault().hasFragment());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.detail_device, container, false);
        setupView(view);
        return view;
    }

    /**
     * Sticky delivery means registering in onResume immediately replays the last ThreatEvent, so
     * rows fill without waiting for a new scan. MAIN mode keeps the view calls on the UI thread.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(ThreatEvent event) {
        String message = "onEvent:" + event.toString();
        processThreatEvent(event);
    }

    @Override
    public void onHiddenChanged(final boolean hidden) {
        // Hiding does not unregister the fragment, so on re-show only the status card is refreshed
        // from the cached sticky event.
        if (!hidden) {
            hideActionContainer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register call in onResume. Events posted while paused are missed, but the
        // sticky one is replayed on the next resume.
        BusHelper.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The whole scan-summary block depends on signatureUpdateText only. For example, with
        // percent 40 and date 0 both texts read "not yet scanned", while with percent 100 and date
        // 0 the formatted date stays.
        if (signatureUpdateText != null) {
            lastScanText.setText(ZipsStatistics.formatDateStatistic(getActivity(), "STAT_MALWARE_DATE"));

            if ((ZipsStatistics.getLStat("STAT_MALWARE_PERCENT") != 100) && (ZipsStatistics.getLStat("STAT_MALWARE_DATE") == 0)) {
                lastScanText.setText(R.string.not_yet_scanned);
                appNameText.setText(R.string.not_yet_scanned);
            }
            signatureUpdateText.setText("");
        }

        // Refreshes the card from the cached event first; registering afterwards triggers the full
        // row update through onEvent.
        hideActionContainer();
        BusHelper.register(this);
    }

    /**
     * Refreshes the shield card from the sticky event, if any, and leaves the rows untouched. With
     * no event posted yet it does nothing.
     */
    private void hideActionContainer() {
        ThreatEvent event = BusHelper.getSticky(ThreatEvent.class);
        if (event != null) {
            statusCard.setScopeStatus(ShieldScope.DEVICE, event.getThreatState());
            statusCard.setStatusDetail2(ShieldScope.DEVICE, event.getThreatState());
        }
    }

    @Override
    public CharSequence getTitle(Context context) {
        // The title comes from the caller's context rather than the fragment's, so it resolves
        // even before the fragment is attached.
        return context.getString(R.string.device_safety);
    }
}
