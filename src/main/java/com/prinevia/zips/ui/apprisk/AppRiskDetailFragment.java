/*
 * Displays the risk details for one app, identified only by the package name passed in the
 * fragment arguments. onStart reads that name and any cached AppRisk. onResume registers for bus
 * events and calls processVisible, which either renders the cached risk or starts an asynchronous
 * lookup that answers through onResult or onException. showAppRisk posts a fixed sequence to the
 * view's message queue: severity badge, tabs, header, score bars, then the bullet sections. Every
 * bind step reads the shared appRisk and riskStatus fields. Click handlers set riskStatus to null,
 * and showAppRisk creates a fresh helper when it finds it null.
 */
package com.prinevia.zips.ui.apprisk;

import static com.prinevia.zdetection.api.v1.ThreatType.APK_SUSPECTED;
import static com.prinevia.zdetection.api.v1.ThreatType.OUT_OF_COMPLIANCE_APP;
import static com.prinevia.zdetection.api.v1.ThreatType.SIDELOADED_APP;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BulletSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinevia.zdetection.api.v1.Threat;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.apprisk.AppRisk;
import com.prinevia.zdetection.api.v1.apprisk.AppRiskLevel;
import com.prinevia.zdetection.api.v1.apprisk.AppRiskLookupResult;
import com.prinevia.zdetection.api.v1.enums.OutOfComplianceCharacteristic;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.ApkUtil;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.base.ActivityUtils;
import com.prinevia.zips.base.BaseTopBarFragment;
import com.prinevia.zips.base.TitleProvider;
import com.prinevia.zips.bus.BusHelper;
import com.prinevia.zips.bus.events.AppUninstalledEvent;
import com.prinevia.zips.bus.events.ThreatEvent;
import com.prinevia.zips.bus.events.ZipsStatisticsEvent;
import com.prinevia.zips.ui.LocatorLoadingView;
import com.prinevia.zips.ui.util.AppUtils2;
import com.prinevia.zips.ui.util.ExpandableTextView;
import com.prinevia.zips.ui.util.IconLoader;
import com.prinevia.zips.ui.util.ShieldStatusView;
import com.prinevia.zips.ui.util.ThreadingHelper;
import com.prinevia.zips.ui.util.UrlHelper;

import gov.nyc.zips.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AppRiskDetailFragment extends BaseTopBarFragment implements TitleProvider, AppRiskLookupResult {

    private LocatorLoadingView progressOverlay;
    private View recommendationView;
    private ShieldStatusView severityBadge;
    /**
     * Set to true only after the uninstall intent starts without throwing. Once the app is gone it
     * no longer counts as installed, so the next bindAppHeader pass reads this flag to keep
     * showing the uninstall text instead of switching to the install button.
     */
    private boolean uninstallRequested = false;

    /**
     * Read from the fragment arguments in onStart; it is the key for the cache read, the lookup,
     * and the uninstall and store intents.
     */
    private String packageName;
    /**
     * Null until the cache or the lookup supplies it; showAppRisk does nothing while it is null.
     */
    private AppRisk appRisk;
    /**
     * Shared by all bind methods; click listeners null it, and showAppRisk or onStart recreate it.
     */
    private AppRiskHelper riskStatus;
    /**
     * Filled by bindTabs in setup order; selectTab loops over only these views, so a tab that is
     * never added can never be activated.
     */
    private List<View> visibleTabs = new ArrayList<>();

    // Joins the items into one text with a bullet span at the start of each item
    private SpannableString buildBulletText(List<String> items) {
        String message = "getBulletString: " + items.size();
        String format = "";
        if (items.size() > 0) {
            List<Integer> spans = new ArrayList<>();
            // Records each item's start offset, then appends two spaces and the item, with two
            // spaces and a newline between items. For ["A", "BC"] the text becomes "  A  \n  BC"
            // with offsets 0 and 6.
            for (int i = 0; i < items.size(); i++) {
                spans.add(format.length());
                format += ("  " + items.get(i));
                if (i + 1 < items.size()) {
                    format += "  \n";
                }
            }
            SpannableString bullet = new SpannableString(format);
            for (Integer span : spans) {
                String spanMessage = "\tSetting Span: " + span;
                // A one-character BulletSpan at each recorded offset marks the start of each line,
                // so every item gets its own bullet.
                bullet.setSpan(new BulletSpan(), span, span + 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return bullet;
        }
        // An empty list gives empty text, which bindBulletList treats as the signal to hide its
        // container.
        return new SpannableString("");
    }

    /**
     * Only the package name goes into the arguments; the AppRisk object itself is not kept and is
     * fetched again from the cache or a lookup later.
     */
    public static AppRiskDetailFragment newInstance(AppRisk appRisk) {
        AppRiskDetailFragment fragment = new AppRiskDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString("package_name", appRisk.getPackageName());
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Fills the expandable text inside detailsContainer and makes expandTarget the view whose
     * click expands it. Empty text hides detailsContainer entirely, which is how LOW-risk or empty
     * sections disappear.
     */
    private void bindBulletList(View detailsContainer, View expandTarget, SpannableString spannableString) {

        ExpandableTextView detailsText =
                (ExpandableTextView) detailsContainer.findViewById(R.id.expandable_text);
        if (spannableString.length() > 0) {
            detailsContainer.setMinimumHeight(16);
            detailsContainer.setVisibility(View.VISIBLE);
            View moreIndicator = detailsContainer.findViewById(R.id.expandable_more_indicator);
            // Same limit call pattern as showRecommendation, with a fixed pair here instead of one
            // chosen by the manager state.
            detailsText.setLineLimits(5, 15);
            detailsText.setText(spannableString, TextView.BufferType.SPANNABLE);
            detailsText.setExpandable(true);
            detailsText.setOnExpandViewClick(expandTarget);
            detailsText.setMinimizedIndicator(moreIndicator);
            detailsText.refresh();
        } else {
            detailsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Activates only the given tab and deactivates every other tab in visibleTabs, then builds the
     * recommendation text from the active tab's tag, which setupTab set to a ThreatType name. For
     * each type, a detected threat supplies its own human summary. Otherwise a default message
     * naming the app is shown once the malware scan has a date or has reached 100 percent, and a
     * scan-in-progress message is shown before that.
     */
    private void selectTab(View tab, boolean showDetails) {
        String message = "selectTab: " + tab.getTag();
        for (View nextTab : visibleTabs) {
            if (nextTab == tab) {
                nextTab.setActivated(true);
                String details;
                String tabTag = (String) nextTab.getTag();
                if (TextUtils.equals(APK_SUSPECTED.name(),
                        tabTag)) {
                    // The threat is only looked up in the branch where isMalicious is true, so the
                    // summary comes from a threat of this exact type.
                    if (!riskStatus.isMalicious(appRisk)) {
                        if (ZipsStatistics.getLStat("STAT_MALWARE_DATE") > 0
                                || ZipsStatistics.getLStat("STAT_MALWARE_PERCENT") == 100) {
                            String appName = riskStatus.getDisplayName(appRisk);
                            details = getString(R.string.apprisk_default_suspicious_app, appName);
                        } else {
                            details = getString(R.string.scan_in_progress);
                        }
                    } else {
                        Threat threat =
                                riskStatus.findThreat(appRisk, APK_SUSPECTED);
                        details = threat.getHumanThreatSummary().toString();
                    }
                } else if (TextUtils.equals(OUT_OF_COMPLIANCE_APP.name(),
                        tabTag)) {
                    // The out-of-compliance tab has an extra case: when the app is not out of
                    // compliance but is malicious, the compliance alert text is used with the
                    // [app_name] placeholder replaced by the display name.
                    if (!riskStatus.isOutOfCompliance(appRisk)) {
                        if (riskStatus.isMalicious(appRisk)) {
                            details = getString(R.string.alert_out_of_compliance_app)
                                    .replace("[app_name]", riskStatus.getDisplayName(appRisk));
                        } else {
                            if (ZipsStatistics.getLStat("STAT_MALWARE_DATE") > 0
                                    || ZipsStatistics.getLStat("STAT_MALWARE_PERCENT")
                                    == 100) {
                                String appName = riskStatus.getDisplayName(appRisk);
                                details = getString(R.string.apprisk_default_ooc_app, appName);
                            } else {
                                details = getString(R.string.scan_in_progress);
                            }
                        }
                    } else {
                        Threat threat =
                                riskStatus.findThreat(appRisk, OUT_OF_COMPLIANCE_APP);
                        details = threat.getHumanThreatSummary().toString();
                    }
                } else if (TextUtils.equals(SIDELOADED_APP.name(),
                        tabTag)) {
                    if (!riskStatus.isSideloaded(appRisk)) {
                        if (ZipsStatistics.getLStat("STAT_MALWARE_DATE") > 0
                                || ZipsStatistics.getLStat("STAT_MALWARE_PERCENT") == 100) {
                            String appName = riskStatus.getDisplayName(appRisk);
                            details = getString(R.string.apprisk_default_sideloaded_app, appName);
                        } else {
                            details = getString(R.string.scan_in_progress);
                        }
                    } else {
                        Threat threat =
                                riskStatus.findThreat(appRisk, SIDELOADED_APP);
                        details = threat.getHumanThreatSummary().toString();
                    }
                } else {
                    // An unmatched tag yields empty text, which leaves the recommendation view as
                    // it was.
                    details = "";
                }
                if (!TextUtils.isEmpty(details)) {
                    showRecommendation(details);
                    // showDetails is false during bindTabs' initial selection and true only for
                    // taps from setupTab's listener, so only user taps are spoken by
                    // accessibility.
                    if (showDetails && ZipsApp.getInstance().isAccessibilityEnabled()) {
                        ZipsApp.getInstance().announceForAccessibility(details);
                    }
                }
            } else {
                nextTab.setActivated(false);
            }
        }
    }

    /**
     * Returns true when the threat type is visible and the tab is shown. The tag is set first so
     * selectTab can match the tab by type name.
     */
    private boolean setupTab(View tab, int imageId, int labelId, ThreatType threatType) {
        tab.setTag(threatType.name());
        if (hasVisibleThreat(threatType)) {
            tab.setVisibility(View.VISIBLE);
            ((ImageView) tab.findViewById(R.id.apprisk_tab_image)).setImageResource(imageId);
            ((TextView) tab.findViewById(R.id.apprisk_tab_label)).setText(labelId);
            TextView tabText = (TextView) tab.findViewById(R.id.apprisk_tab_label);
            // Gives screen readers a lowercase copy of the label text.
            tabText.setContentDescription(tabText.getText().toString().toLowerCase());
            ImageView indicator = (ImageView) tab.findViewById(R.id.apprisk_tab_badge);
            // The small badge appears only when the app actually has a threat of this type; its
            // icon and background come from that threat's risk level.
            if (riskStatus.findThreat(appRisk, threatType) != null) {
                indicator.setVisibility(View.VISIBLE);
                AppRiskLevel riskLevel = riskStatus.getThreatLevel(appRisk, threatType);
                indicator.setImageResource(riskStatus.getDashboardIcon(riskLevel));
                indicator.setBackgroundResource(riskStatus.getRiskCircleIcon(riskLevel));
            } else {
                indicator.setVisibility(View.INVISIBLE);
            }
            tab.setOnClickListener(view -> selectTab(tab, true));
            return true;
        } else {
            tab.setVisibility(View.GONE);
            return false;
        }
    }

    /**
     * A type counts as visible only when its configured severity is not HIDDEN and statistics
     * collection is on for it; both must hold.
     */
    private boolean hasVisibleThreat(ThreatType threatType) {
        return ZDetectionInternal.getThreatSeverity(threatType) != ThreatSeverity.HIDDEN
                && ZipsStatistics.getInstance(getContext()).getCollectStat(threatType);
    }

    /**
     * Fills the icon, name, developer line and the action button. Exactly one of three branches
     * applies: installed (uninstall), not installed with a downloaded threat file (delete), or
     * neither (install from the store).
     */
    private void bindAppHeader(Activity activity) {
        ImageView appIcon = (ImageView) activity.findViewById(R.id.lookup_app_icon);
        TextView appLabel = (TextView) activity.findViewById(R.id.lookup_app_label);
        appLabel.setText(riskStatus.getDisplayName(appRisk));

        TextView appDeveloper =
                (TextView) activity.findViewById(R.id.lookup_app_developer);
        appDeveloper.setText(appRisk.getDeveloper());
        // The developer text counts as missing when it is empty or is the literal text "null",
        // ignoring case.
        if (appDeveloper.getText().length() > 0 && !appDeveloper.getText().toString()
                .toLowerCase()
                .equals("null")) {
            appDeveloper.setVisibility(View.VISIBLE);
        } else {
            // Falls back to reading the developer name from the package on a background thread,
            // then posts the result to the view's UI thread. The line is shown only if that result
            // also passes the empty and "null" check.
            ThreadingHelper.submit(() -> {
                String appDebugBy = ApkUtil.getDeveloperName(getContext(), packageName);
                appDeveloper.post(() -> {
                    appDeveloper.setText(appDebugBy);
                    appDeveloper.setVisibility(
                            (appDebugBy.length() > 0 && !appDebugBy.toLowerCase().equals("null"))
                                    ? View.VISIBLE : View.GONE);
                });
            });
        }

        TextView uninstallText = (TextView) activity.findViewById(R.id.lookup_detail_uninstall);
        View installButton = activity.findViewById(R.id.lookup_detail_install);
        View.OnClickListener uninstallListener;
        if (riskStatus.isInstalled(appRisk)) {
            // Installed - show uninstall
            boolean hasIcon = IconLoader.loadAppIcon(appIcon, appRisk.getPackageName());
            appIcon.setVisibility(hasIcon ? View.VISIBLE : View.GONE);
            installButton.setVisibility(View.GONE);
            uninstallText.setText(R.string.uninstall);
            uninstallText.setVisibility(View.VISIBLE);
            uninstallText
                    .setContentDescription(getString(R.string.uninstall) + " " + appRisk.getAppLabel
                            ());
            // Threat files are deleted before the uninstall intent is sent, and each threat is
            // marked mitigated only when its file delete returns true. riskStatus is cleared
            // whether or not the intent started.
            uninstallListener = view -> {
                String message = "uninstall:" + appRisk.getPackageName();

                // Deliberately erase any malware still on disk before uninstalling
                if (riskStatus.hasDownloadThreat(appRisk)) {
                    for (Threat appThreat : riskStatus.getDownloadThreats(appRisk)) {
                        com.prinevia.zdetection.db.model.Threat nextThreat =
                                (com.prinevia.zdetection.db.model.Threat) appThreat;
                        String deleteMessage = "\tDeleting:" + nextThreat.getMalwarePath();
                        // delete
                        File deleteFile = new File(nextThreat.getMalwarePath());
                        if (deleteFile.delete()) {
                            nextThreat.setAppMitigated(getContext(),
                                    com.prinevia.zdetection.db.model.Threat
                                            .AppMitigationReason.DELETED);
                        }
                    }
                }

                try {
                    // Builds a package: URI for the app so ACTION_UNINSTALL_PACKAGE targets
                    // exactly this package.
                    Uri appUri = Uri.fromParts("package", packageName, null);
                    Intent uninstall = new Intent();
                    uninstall.setAction(Intent.ACTION_UNINSTALL_PACKAGE);
                    uninstall.setData(appUri);
                    startActivity(uninstall);
                    uninstallRequested = true;
                } catch (Exception e) {
                    String errorMessage = "\tException: " + e;
                }
                riskStatus = null;
            };
        } else if (riskStatus.hasDownloadThreat(appRisk)) {
            // Not installed but has a threat - show delete
            if (!TextUtils.isEmpty(appRisk.getIconUrl())) {
                boolean hasIcon = IconLoader.loadIcon(appIcon, appRisk.getIconUrl());
                // A failed icon load keeps the slot as INVISIBLE rather than GONE, so the header
                // layout keeps its space.
                appIcon.setVisibility(hasIcon ? View.VISIBLE : View.INVISIBLE);
            } else {
                if (riskStatus.isMalicious(appRisk)) {
                    appIcon.setImageResource(R.drawable.ic_apprisk_suspicious_app);
                    appIcon.setVisibility(View.VISIBLE);
                } else {
                    appIcon.setVisibility(View.INVISIBLE);
                }
            }
            installButton.setVisibility(View.GONE);
            uninstallText.setVisibility(View.VISIBLE);
            uninstallText.setText(R.string.delete);
            uninstallText.setContentDescription(getString(R.string.delete) + " " + appLabel.getText
                    ());
            // Handle Deletion
            uninstallListener = view -> {
                for (Threat appThreat : riskStatus.getDownloadThreats(appRisk)) {
                    com.prinevia.zdetection.db.model.Threat nextThreat =
                            (com.prinevia.zdetection.db.model.Threat) appThreat;
                    String deleteMessage = "\tDeleting:" + nextThreat.getMalwarePath();
                    // The same per-threat rule as the uninstall path: a threat is marked DELETED
                    // only when its file removal succeeds.
                    if (AppUtils2
                            .deleteFile(getContext(), new File(nextThreat.getMalwarePath()))) {
                        nextThreat.setAppMitigated(getContext(),
                                com.prinevia.zdetection.db.model.Threat
                                        .AppMitigationReason.DELETED);
                    }
                }
                riskStatus = null;
                // After deleting, back navigation on the host is enabled again.
                ActivityUtils.getHostOrDefault().setBackEnabled(true);
            };
        } else {
            // App is neither installed nor has a threat: offer to install it
            boolean hasIcon =
                    riskStatus.isInstalled(appRisk) ? IconLoader.loadIcon(appIcon, appRisk.getPackageName())
                            : IconLoader.loadIcon(appIcon, appRisk.getIconUrl());
            appIcon.setVisibility(hasIcon ? View.VISIBLE : View.GONE);
            // After an uninstall request, the text view stays visible instead of the install
            // button. This path returns before the final listener assignment, so it attaches no
            // listener.
            if (!uninstallRequested) {
                uninstallText.setVisibility(View.GONE);
                installButton.setVisibility(View.VISIBLE);
                installButton.setOnClickListener(view -> {
                    try {
                        // Tries the market: URI first. If no activity handles it, the risk's
                        // market URL opens through UrlHelper, and when that URL is empty the
                        // install button is hidden instead.
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + packageName)));
                    } catch (ActivityNotFoundException anfe) {
                        if (!TextUtils.isEmpty(appRisk.getMarketUrl())) {
                            UrlHelper handler = new UrlHelper(getContext(), true, true);
                            handler.openUrl(appRisk.getMarketUrl());
                        } else {
                            installButton.setVisibility(View.GONE);
                        }
                    }

                    riskStatus = null;
                });
                return;
            }
            uninstallText.setVisibility(View.VISIBLE);
            installButton.setVisibility(View.GONE);
            return;
        }
        uninstallText.setOnClickListener(uninstallListener);
    }

    /**
     * Shows text in the shared recommendation area. The line limits depend on the app risk
     * manager: 5 and 20 when enabled, 10 and 25 when disabled. Empty text hides both the text and
     * its expand indicator.
     */
    private void showRecommendation(String text) {
        View moreIndicator = recommendationView.findViewById(R.id.expandable_more_indicator);
        ExpandableTextView recommendationText =
                (ExpandableTextView) recommendationView.findViewById(R.id.expandable_text);
        if (text.length() > 0) {
            recommendationText.setVisibility(View.VISIBLE);
            int min;
            int max;
            if (ZDetectionInternal.getAppRiskManager(getContext()).isEnabled()) {
                min = 5;
                max = 20;
            } else {
                min = 10;
                max = 25;
            }
            recommendationText.setLineLimits(min, max);
            recommendationText.setText(text);
            recommendationText.setExpandable(true);
            recommendationText.setOnExpandViewClick(recommendationView);
            recommendationText.setMinimizedIndicator(moreIndicator);
            recommendationText.refresh();
        } else {
            recommendationText.setVisibility(View.GONE);
            moreIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses one of three layouts. Out-of-compliance shows only the compliance list. Trusted
     * hides all three sections. Otherwise the privacy and security sections each appear unless
     * their risk is UNKNOWN.
     */
    private void bindRiskSections(Activity activity) {
        View privacyDetailsContainer =
                activity.findViewById(R.id.privacy_container);
        View securityDetailsContainer =
                activity.findViewById(R.id.security_container);
        View oocDetailsContainer = activity.findViewById(R.id.ooc_container);
        View moreIndicator;
        if (riskStatus.isOutOfCompliance(appRisk)) {
            oocDetailsContainer.setVisibility(View.VISIBLE);
            securityDetailsContainer.setVisibility(View.GONE);
            privacyDetailsContainer.setVisibility(View.GONE);
            List<String> bulletItems = new ArrayList<>();
            Threat appThreat = ThreatUtil
                    .getActiveAppThreat(appRisk.getPackageName(), OUT_OF_COMPLIANCE_APP);
            if (appThreat != null) {
                List<OutOfComplianceCharacteristic> charList = new ArrayList<>();
                // Collects characteristics across all policies, keeping only the first occurrence.
                // Policies {A, B} and {B, C} give the bullets A, B, C in that order.
                for (String policyName : appThreat.getOocPolicyNames()) {
                    String policyMessage = "Policy: " + policyName;
                    for (OutOfComplianceCharacteristic characteristic : appThreat
                            .getOocPolicyCharacteristics(policyName)) {
                        String characteristicMessage = "Characteristic: " + characteristic;
                        if (!charList.contains(characteristic)) {
                            bulletItems.add(characteristic.getLocalizedString(getContext()));
                            charList.add(characteristic);
                        }
                    }
                }
                charList.clear();
            }
            // bindBulletList receives the items view to fill and hide, while the outer container
            // becomes the click target that expands it.
            moreIndicator = activity.findViewById(R.id.ooc_items);
            bindBulletList(moreIndicator, oocDetailsContainer, buildBulletText(bulletItems));
        } else if (riskStatus.isTrusted(appRisk)) {
            oocDetailsContainer.setVisibility(View.GONE);
            securityDetailsContainer.setVisibility(View.GONE);
            privacyDetailsContainer.setVisibility(View.GONE);
        } else {
            List<String> bulletItems = null;
            oocDetailsContainer.setVisibility(View.GONE);
            if (appRisk.getPrivacyRisk() != AppRiskLevel.UNKNOWN) {
                // A LOW risk keeps its section visible but passes an empty list, so only the
                // bullet view inside it is hidden. MEDIUM and HIGH list the reasons.
                bulletItems =
                        appRisk.getPrivacyRisk() == AppRiskLevel.LOW ? new ArrayList()
                                : appRisk.getPrivacyReasons(getContext());
                privacyDetailsContainer.setVisibility(View.VISIBLE);
                moreIndicator = activity.findViewById(R.id.privacy_items);
                bindBulletList(moreIndicator, privacyDetailsContainer, buildBulletText(bulletItems));
            } else {
                privacyDetailsContainer.setVisibility(View.GONE);
            }
            if (appRisk.getSecurityRisk() != AppRiskLevel.UNKNOWN) {
                securityDetailsContainer.setVisibility(View.VISIBLE);
                bulletItems =
                        appRisk.getSecurityRisk() == AppRiskLevel.LOW ? new ArrayList()
                                : appRisk.getSecurityReasons(getContext());
                moreIndicator = activity.findViewById(R.id.security_items);
                bindBulletList(moreIndicator, securityDetailsContainer, buildBulletText(bulletItems));
            } else {
                securityDetailsContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Draws each scale as two weighted LinearLayout children that always sum to 100, so the filled
     * share equals the score. It shows either the compliance scale alone, both privacy and
     * security scales (only when not trusted and the app risk manager is enabled), or none.
     */
    private void bindScores(Activity activity) {
        LinearLayout scoreAverageContainer;
        LinearLayout scoreRemainderContainer;
        LinearLayout.LayoutParams scoreAverageParams;
        LinearLayout.LayoutParams scoreRemainderParams;
        View privacyScaleContainer = activity.findViewById(R.id.privacy_scale);
        View securityScaleContainer = activity.findViewById(R.id.security_scale);
        View oocScaleContainer = activity.findViewById(R.id.ooc_scale);
        if (riskStatus.isOutOfCompliance(appRisk)) {
            privacyScaleContainer.setVisibility(View.GONE);
            securityScaleContainer.setVisibility(View.GONE);
            oocScaleContainer.setVisibility(View.VISIBLE);
            ((TextView) oocScaleContainer.findViewById(R.id.scale_label))
                    .setText(R.string.this_app_can);
            scoreAverageContainer =
                    (LinearLayout) oocScaleContainer.findViewById(R.id.score_average);
            scoreAverageParams =
                    (LinearLayout.LayoutParams) scoreAverageContainer.getLayoutParams();
            Threat appThreat =
                    riskStatus.findThreat(appRisk, OUT_OF_COMPLIANCE_APP);
            // Compliance severity maps to a fixed fill: CRITICAL 80, IMPORTANT 50, any other 20.
            // An IMPORTANT threat therefore splits the bar 50 to 50.
            scoreAverageParams.weight =
                    appThreat.getThreatSeverity() == ThreatSeverity.CRITICAL ? 80.0f :
                            appThreat.getThreatSeverity() == ThreatSeverity.IMPORTANT ? 50.0f
                                    : 20.0f;
            scoreAverageContainer.setLayoutParams(scoreAverageParams);
            scoreRemainderContainer =
                    (LinearLayout) oocScaleContainer.findViewById(R.id.score_remainder);
            scoreRemainderParams =
                    (LinearLayout.LayoutParams) scoreRemainderContainer.getLayoutParams();
            scoreRemainderParams.weight = 100.0f - scoreAverageParams.weight;
            scoreRemainderContainer.setLayoutParams(scoreRemainderParams);
            oocScaleContainer.requestLayout();
        } else if (!riskStatus.isTrusted(appRisk) && ZDetectionInternal
                .getAppRiskManager(getContext()).isEnabled()) {
            privacyScaleContainer.setVisibility(View.VISIBLE);
            securityScaleContainer.setVisibility(View.VISIBLE);
            oocScaleContainer.setVisibility(View.GONE);
            TextView privacyScaleLabel = (TextView) privacyScaleContainer.findViewById(R.id.scale_label);
            // Reasons are counted only for MEDIUM or HIGH risk. With three reasons, the label
            // becomes the issues text with 3; with none, the plain level label is used.
            List<String> bulletList = appRisk.getPrivacyRisk() == AppRiskLevel.MEDIUM || appRisk
                    .getPrivacyRisk() == AppRiskLevel.HIGH ? appRisk
                    .getPrivacyReasons(getContext()) : new ArrayList<>();
            int bulletCount = bulletList != null ? bulletList.size() : 0;
            if (bulletCount > 0) {
                privacyScaleLabel.setText(
                        getString(R.string.apprisk_privacy_issues, bulletCount));
            } else {
                privacyScaleLabel.setText(R.string.privacy_level);
            }
            scoreAverageContainer =
                    (LinearLayout) privacyScaleContainer.findViewById(R.id.score_average);
            scoreAverageParams =
                    (LinearLayout.LayoutParams) scoreAverageContainer.getLayoutParams();
            // The raw score is the weight directly. A score of 35 gives a 35 to 65 split.
            scoreAverageParams.weight = (float) appRisk.getPrivacyScore();
            scoreAverageContainer.setLayoutParams(scoreAverageParams);
            scoreRemainderContainer =
                    (LinearLayout) privacyScaleContainer.findViewById(R.id.score_remainder);
            scoreRemainderParams =
                    (LinearLayout.LayoutParams) scoreRemainderContainer.getLayoutParams();
            scoreRemainderParams.weight = 100.0f - scoreAverageParams.weight;
            scoreRemainderContainer.setLayoutParams(scoreRemainderParams);
            privacyScaleContainer.requestLayout();
            TextView securityScaleLabel = (TextView) securityScaleContainer.findViewById(R.id.scale_label);
            bulletList = appRisk.getSecurityRisk() == AppRiskLevel.MEDIUM || appRisk
                    .getSecurityRisk() == AppRiskLevel.HIGH ? appRisk
                    .getSecurityReasons(getContext()) : new ArrayList<>();
            bulletCount = bulletList != null ? bulletList.size() : 0;
            if (bulletCount > 0) {
                securityScaleLabel.setText(
                        getString(R.string.apprisk_security_issues, bulletCount));
            } else {
                securityScaleLabel.setText(R.string.security_level);
            }
            scoreAverageContainer =
                    (LinearLayout) securityScaleContainer.findViewById(R.id.score_average);
            scoreAverageParams =
                    (LinearLayout.LayoutParams) scoreAverageContainer.getLayoutParams();
            scoreAverageParams.weight = (float) appRisk.getSecurityScore();
            scoreAverageContainer.setLayoutParams(scoreAverageParams);
            scoreRemainderContainer =
                    (LinearLayout) securityScaleContainer.findViewById(R.id.score_remainder);
            scoreRemainderParams =
                    (LinearLayout.LayoutParams) scoreRemainderContainer.getLayoutParams();
            scoreRemainderParams.weight = 100.0f - scoreAverageParams.weight;
            scoreRemainderContainer.setLayoutParams(scoreRemainderParams);
            securityScaleContainer.requestLayout();
            // Screen readers hear the scale label followed by the level text, since the bar itself
            // carries no text.
            privacyScaleContainer.setContentDescription(
                    privacyScaleLabel.getText() + " " + riskStatus
                            .getLevelLabel(getContext(), appRisk.getPrivacyRisk()));
            securityScaleContainer.setContentDescription(
                    securityScaleLabel.getText() + " " + riskStatus
                            .getLevelLabel(getContext(), appRisk.getSecurityRisk()));
        } else {
            privacyScaleContainer.setVisibility(View.GONE);
            securityScaleContainer.setVisibility(View.GONE);
            oocScaleContainer.setVisibility(View.GONE);
        }
    }

    /**
     * isUnknownApp is true when the app is installed or has a downloaded threat file. isTrustedApp
     * requires trust and no threats at all.
     */
    private void bindTabs(Activity activity) {
        View tabContainer = activity.findViewById(R.id.apprisk_tab_container);
        boolean isUnknownApp = riskStatus.isInstalled(appRisk) ||
                riskStatus.hasDownloadThreat(appRisk);
        boolean isTrustedApp =
                riskStatus.isTrusted(appRisk) && riskStatus.getThreats(appRisk).size() <= 0;
        // When tabs are not used, a single recommendation is shown instead: the trusted text if
        // trusted, the warn text when either risk is MEDIUM or HIGH, and the safe text otherwise.
        if (!isUnknownApp || isTrustedApp) {
            tabContainer.setVisibility(View.GONE);
            String details = riskStatus.isTrusted(appRisk) ? getString(R.string.apprisk_trusted_recommendation_details,
                    riskStatus.getDisplayName(appRisk)) :
                    hasElevatedRisk() ? getString(R.string.apprisk_warn_recommendation_details,
                            (riskStatus
                                    .getDisplayName(appRisk))) :
                            getString(R.string.apprisk_safe_recommendation_details,
                                    (riskStatus
                                            .getDisplayName(appRisk)));
            showRecommendation(details);
            return;
        }
        View suspiciousTab =
                tabContainer.findViewById(R.id.apprisk_suspicious_app_tab);
        View oocTab = tabContainer.findViewById(R.id.apprisk_ooc_tab);
        View privacyTab =
                tabContainer.findViewById(R.id.apprisk_sideloaded_tab);
        // Tabs are set up in the order sideloaded, out-of-compliance, suspicious, and each
        // applicable one calls selectTab. The last applicable tab in that order therefore ends up
        // active, so suspicious wins over out-of-compliance, which wins over sideloaded.
        boolean activeFound = false;
        visibleTabs.clear();
        if (setupTab(privacyTab, R.drawable.ic_apprisk_sideloaded, R.string.apprisk_sideloaded_tab,
                SIDELOADED_APP)) {
            visibleTabs.add(privacyTab);
            if (riskStatus.isSideloaded(appRisk)) {
                selectTab(privacyTab, false);
                activeFound = true;
            }
        } else {
            privacyTab.setVisibility(View.GONE);
        }
        if (setupTab(oocTab, R.drawable.ic_apprisk_ooc, R.string.apprisk_ooc_tab, OUT_OF_COMPLIANCE_APP)) {
            visibleTabs.add(oocTab);
            if (riskStatus.isOutOfCompliance(appRisk)) {
                selectTab(oocTab, false);
                activeFound = true;
            }
        } else {
            oocTab.setVisibility(View.GONE);
        }
        if (setupTab(suspiciousTab, R.drawable.ic_apprisk_suspicious_app, R.string.apprisk_suspicious_app_tab,
                APK_SUSPECTED)) {
            visibleTabs.add(suspiciousTab);
            if (riskStatus.isMalicious(appRisk)) {
                selectTab(suspiciousTab, false);
                activeFound = true;
            }
        } else {
            suspiciousTab.setVisibility(View.GONE);
        }
        // If no tab matched the app's actual threats, the last visible tab is selected so one tab
        // is always active whenever the container is shown.
        if (visibleTabs.size() > 0) {
            if (!activeFound) {
                selectTab(this.visibleTabs.get(this.visibleTabs.size() - 1), false);
            }
            tabContainer.setVisibility(View.VISIBLE);
            return;
        }
        tabContainer.setVisibility(View.GONE);
    }

    private void updateSeverityBadge() {
        // must show the highest severity
        ThreatSeverity highestSeverity = ThreatSeverity.LOW;
        // Compares severities by enum ordinal, starting from LOW, so the result depends on the
        // enum declaring severities in ascending order.
        for (Threat appThreat : riskStatus.getThreats(appRisk)) {
            Threat next = appThreat;
            if (next.getThreatSeverity().ordinal() > highestSeverity.ordinal()) {
                highestSeverity = next.getThreatSeverity();
            }
        }
        // With the app risk manager enabled, anything below IMPORTANT shows the overall risk level
        // instead. For example, a single LOW threat leads to setRiskLevel rather than setSeverity.
        if (ZDetectionInternal.getAppRiskManager(getContext()).isEnabled()
                && highestSeverity != ThreatSeverity.CRITICAL
                && highestSeverity != ThreatSeverity.IMPORTANT) {
            severityBadge.setRiskLevel(riskStatus.getOverallLevel(appRisk));
        } else {
            severityBadge.setSeverity(highestSeverity);
        }
    }

    /**
     * Stops and re-enables back navigation when the fragment is detached or no risk is known yet.
     */
    private void showAppRisk() {
        Activity activity = getActivity();
        if (activity == null || appRisk == null) {
            ActivityUtils.getHostOrDefault().setBackEnabled(true);
            return;
        }
        if (riskStatus == null) {
            riskStatus = new AppRiskHelper();
        }
        progressOverlay.hide();
        // The bind steps are posted to the view's message queue, so they run on the UI thread in
        // this order once the current work finishes. bindTabs runs before the header and sections,
        // so the recommendation text is set first.
        recommendationView.post(() -> {
            updateSeverityBadge();
            bindTabs(activity);
            bindAppHeader(activity);
            bindScores(activity);
            bindRiskSections(activity);
        });
    }

    /**
     * Uses appRisk if set, otherwise the cache. Only when both are missing does it show the
     * spinner, unless one is already running, and start a lookup that reports back to this
     * fragment.
     */
    private void processVisible() {
        String message = "processVisible:" + appRisk;
        if (appRisk == null) {
            appRisk = ZDetectionInternal.getAppRiskManager(getContext())
                    .getCached(packageName);
        }
        if (appRisk != null) {
            showAppRisk();
            return;
        }
        String lookupMessage = "\tNo Cache. Looking up: " + appRisk;
        if (!progressOverlay.isLoading()) {
            progressOverlay.showSpinner();
        }
        // The lookup result arrives through onResult or onException, both of which end in
        // showAppRisk or in re-enabling back navigation.
        ZDetection.getAppRisks(getContext()).lookup(packageName, this);
    }

    /**
     * True when either risk dimension is MEDIUM or HIGH; LOW and UNKNOWN do not count.
     */
    private boolean hasElevatedRisk() {
        return appRisk.getSecurityRisk() == AppRiskLevel.MEDIUM
                || appRisk.getSecurityRisk() == AppRiskLevel.HIGH
                || appRisk.getPrivacyRisk() == AppRiskLevel.MEDIUM
                || appRisk.getPrivacyRisk() == AppRiskLevel.HIGH;
    }

    @Override
    public CharSequence getTitle(Context context) {
        return context.getString(R.string.apprisk_detail_fragment_title);
    }

    /**
     * Creates the helper, the loading overlay over the root view and the severity badge. The badge
     * is visible only when the host reports no fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String message = "onCreateView(): " + savedInstanceState;
        riskStatus = new AppRiskHelper();
        View rootView = inflater.inflate(R.layout.apprisk_details_fragment, container, false);
        progressOverlay = new LocatorLoadingView(getActivity(), (ViewGroup) rootView);
        recommendationView = rootView.findViewById(R.id.apprisk_recommendation_container);
        ShieldStatusView newBadge = new ShieldStatusView(rootView);
        severityBadge = newBadge;
        newBadge.postVisibility(true);
        severityBadge.setVisible(!ActivityUtils.getHostOrDefault().hasFragment());
        return rootView;
    }

    /**
     * When this app's package is uninstalled, back navigation is enabled so the user can leave the
     * now-stale screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AppUninstalledEvent uninstalledEvent) {
        String message = "onEvent:" + uninstalledEvent.toString();
        if (appRisk != null
                && TextUtils.equals(uninstalledEvent.getPackageName(), appRisk.getPackageName())) {
            ActivityUtils.getHostOrDefault().setBackEnabled(true);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(ThreatEvent threatEvent) {
        String message = "onEvent:" + threatEvent.toString();
    }

    /**
     * The subscription is sticky, so a previously posted statistics event is delivered as soon as
     * onResume registers. Only app risk scan or malware scan dates trigger a refresh, since those
     * change the default texts in selectTab.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(ZipsStatisticsEvent statEvent) {
        String message = "onEvent:" + statEvent.toString();
        if (TextUtils.equals(statEvent.getTag(), "STAT_APPRISK_SCAN_DATE") || TextUtils
                .equals(statEvent.getTag(), "STAT_MALWARE_DATE")) {
            processVisible();
        }
    }

    /**
     * A failed lookup leaves appRisk unchanged; it only re-enables back navigation.
     */
    @Override
    public void onException(Exception exception) {
        String message = "\tonException: " + exception;
        ActivityUtils.getHostOrDefault().setBackEnabled(true);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        String message = "onHiddenChanged(): " + hidden;
        super.onHiddenChanged(hidden);
        // When the fragment becomes visible again, it re-renders from the current or cached risk.
        if (!hidden) {
            processVisible();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Renders with the lookup result. The empty fallback carries UNKNOWN risk levels and -1
     * scores, so the risk sections, score bars and elevated-risk checks all treat it as having no
     * data.
     */
    @Override
    public void onResult(AppRisk appRisk) {
        String message = "onResult: " + appRisk;
        // Without a lookup result, fall back to an empty risk for the package
        this.appRisk = appRisk == null ? new AppRisk() {
            @Override
            public String getAppLabel() {
                return ApkUtil.getApkLabel(packageName);
            }

            @Override
            public String getDeveloper() {
                return "";
            }

            @Override
            public String getIconUrl() {
                return "";
            }

            @Override
            public String getMarketUrl() {
                return "";
            }

            @Override
            public String getPackageName() {
                return packageName;
            }

            @Override
            public List<String> getPrivacyReasons(Context context) {
                return null;
            }

            @Override
            public AppRiskLevel getPrivacyRisk() {
                return AppRiskLevel.UNKNOWN;
            }

            @Override
            public int getPrivacyScore() {
                return -1;
            }

            @Override
            public long getReportDate() {
                return -1;
            }

            @Override
            public List<String> getSecurityReasons(Context context) {
                return null;
            }

            @Override
            public AppRiskLevel getSecurityRisk() {
                return AppRiskLevel.UNKNOWN;
            }

            @Override
            public int getSecurityScore() {
                return -1;
            }
        } : appRisk;
        showAppRisk();
    }

    @Override
    public void onResume() {
        // Registers on the bus before processVisible, so sticky events and the first render both
        // happen on every resume; onStop unregisters.
        super.onResume();
        BusHelper.register(this);
        processVisible();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores only the app label under "label" when a risk is loaded.
        if (appRisk != null) {
            outState.putString("label", appRisk.getAppLabel());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Missing arguments turn into an empty name, which re-enables back navigation and skips
        // loading entirely.
        packageName =
                getArguments() != null ? getArguments().getString("package_name") : "";
        String message = "onStart(): " + packageName;
        if (TextUtils.isEmpty(packageName)) {
            ActivityUtils.getHostOrDefault().setBackEnabled(true);
            return;
        }
        riskStatus = new AppRiskHelper();
        // Reading the cache here means processVisible in onResume can render at once. The spinner
        // shows only on a cache miss.
        appRisk = ZDetectionInternal.getAppRiskManager(getContext()).getCached(packageName);
        if (appRisk == null) {
            progressOverlay.showSpinner();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregisters from the bus, balancing the registration in onResume.
        BusHelper.unregister(this);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }
}
