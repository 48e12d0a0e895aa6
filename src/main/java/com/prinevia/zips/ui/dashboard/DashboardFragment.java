/*
 * Shows the dashboard: a shield summary, three tappable safety tiles for device, network and apps,
 * and a pinned menu with activity-monitor and app-risk entries. The fragment listens on an event
 * bus between onResume and onPause. The sticky ThreatEvent drives fillContent, which redraws every
 * section from one ThreatState, while connectivity and statistics events redraw single tiles.
 * Views are bound in onStart, so onResume and the bus handlers rely on onStart having run first.
 * Taps post sticky SetUiEvents, and the page passed to setCurrentPage marks the matching tile or
 * menu item as selected.
 */
package com.prinevia.zips.ui.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.threats.AppThreatClassification;
import com.prinevia.zdetection.threats.NetworkThreatClassification;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.ThreatState;
import com.prinevia.zips.apprisk.AppRiskManager;
import com.prinevia.zips.base.BaseTopBarFragment;
import com.prinevia.zips.bus.BusHelper;
import com.prinevia.zips.bus.events.DangerZoneStateEvent;
import com.prinevia.zips.bus.events.SetUiEvent;
import com.prinevia.zips.bus.events.ThreatEvent;
import com.prinevia.zips.bus.events.ToggleEvent;
import com.prinevia.zips.bus.events.ConnectivityEvent;
import com.prinevia.zips.bus.events.ZipsPausedEvent;
import com.prinevia.zips.bus.events.ZipsStatisticsEvent;
import com.prinevia.zips.ui.LocatorLoadingView;
import com.prinevia.zips.ui.util.AppUtils;
import com.prinevia.zips.ui.util.ShieldStatusView;
import com.prinevia.zips.ui.util.ViewAnimations;

import gov.nyc.zips.R;

import java.util.Hashtable;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DashboardFragment extends BaseTopBarFragment {

    private View rootView;
    /**
     * Page last passed to setCurrentPage; the update methods use it to draw the matching tile as
     * selected, overriding its threat background.
     */
    private SetUiEvent currentPage;

    /**
     * Created anew in each onStart; shows a spinner until a ThreatEvent exists.
     */
    private LocatorLoadingView scanHelper;

    // pinned menu
    private View pinnedMenuContainer;
    private View deviceMonitorItem;
    private View appRiskItem;

    private ShieldStatusView shieldSection;
    private View deviceItem;
    private View networkItem;
    private View appsItem;

    /**
     * Last ThreatState received, reused by setCurrentPage to redraw; null until the first
     * ThreatEvent.
     */
    private ThreatState lastStatus;
    private ActivityMonitorItem activityMonitor;
    /**
     * Maps a child view's resource name to the importantForAccessibility value it had before
     * accessibility was switched off, so it can be restored later.
     */
    private Hashtable<String, Integer> accessibilityStates;

    @Override
    public CharSequence getTitle(Context context) {
        return context.getString(R.string.app_name);
    }

    @Override
    public boolean hidesTopBar() {
        return true;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Kept in a field because onStart, the bus handlers and the pinned-menu rebind look views
        // up from it.
        rootView = inflater.inflate(R.layout.dashboard, container, false);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        final SwipeRefreshLayout refreshLayout = rootView.findViewById(R.id.dash_refresh);
        // Pull-to-refresh is enabled only where AppUtils reports support; otherwise the layout is
        // disabled so a swipe does nothing.
        if (AppUtils.isRefreshSupported()) {
            refreshLayout.setColorSchemeResources(R.color.app_primary_color, R.color.app_accent_color, R.color.app_primary_color);
            refreshLayout.setEnabled(true);
            // RefreshListener disables the gesture for 5 seconds and ends the spinner after 750
            // ms.
            refreshLayout.setOnRefreshListener(new RefreshListener(this, refreshLayout));
        } else {
            refreshLayout.setEnabled(false);
        }

        scanHelper = new LocatorLoadingView(getActivity(), (ViewGroup) getView());
        // Section and pinned-menu fields must be set before bindClickListeners, which skips any
        // that are null.
        bindSectionViews(rootView);
        bindPinnedMenu(rootView);
        bindClickListeners(rootView);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();

        // An unfinished slide has its shared times cleared so the next setAnimating(true) starts
        // it again; a finished cycle keeps its times and stays hidden.
        if(!activityMonitor.isAnimationDone()) {
            activityMonitor.resetAnimationTimes();
        }
        // Paired with the register in onResume, so no bus events reach the fragment while it is
        // paused.
        BusHelper.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs before registering; registering then delivers any sticky ThreatEvent, which fills
        // the sections with real data.
        hideActionContainer();
        BusHelper.register(this);
    }
    @Override
    public void onHiddenChanged(final boolean hidden) {
        // Becoming visible again repeats the onResume refresh without touching the bus
        // registration.
        if (!hidden) {
            hideActionContainer();
        }
    }

    private void bindSectionViews(final View root) {

        networkItem = root.findViewById(R.id.db_network_container);
        deviceItem  = root.findViewById(R.id.db_device_container);
        appsItem    = root.findViewById(R.id.db_apps_container);

        shieldSection = new ShieldStatusView(root.findViewById(R.id.sheild_item));
        shieldSection.postVisibility(true);
    }

    private void bindPinnedMenu(final View root) {

        pinnedMenuContainer = root.findViewById(R.id.pinned_menu_container);
        // A new ActivityMonitorItem is made on each bind, but its times are static, so a rebind
        // neither restarts a finished slide nor interrupts a running one.
        activityMonitor     = new ActivityMonitorItem(pinnedMenuContainer);
        deviceMonitorItem   = pinnedMenuContainer.findViewById(R.id.device_monitor_pinned_item);
        appRiskItem         = pinnedMenuContainer.findViewById(R.id.apprisk_pinned_item);

        // Visibility is re-read on every call, which is why a DangerZoneStateEvent rebinds the
        // menu.
        appRiskItem.setVisibility(AppUtils.isAppRiskEnabled(getContext()) ? View.VISIBLE : View.GONE);
        pinnedMenuContainer.setBackgroundColor(getResources().getColor(R.color.dashboard_background));
    }

    /**
     * Assign click listeners for each container
     * @param root the root view
     */
    private void bindClickListeners(final View root) {
        if (deviceItem != null) {
            deviceItem.setOnClickListener(view -> BusHelper.postSticky(SetUiEvent.DEVICE_DETAIL));
        }

        if (networkItem != null) {
            networkItem.setOnClickListener(view -> BusHelper.postSticky(SetUiEvent.NETWORK_DETAIL));
        }

        // Both items are looked up inside this container by bindPinnedMenu, so they are used
        // without their own null checks.
        if (pinnedMenuContainer != null) {
            appRiskItem.setOnClickListener(view -> BusHelper.postSticky(SetUiEvent.DANGER_ZONE));
            deviceMonitorItem.setOnClickListener(view -> BusHelper.postSticky(SetUiEvent.ACTIVITY_MONITOR));
        }

        if (appsItem != null) {
            // The target is fixed when bound: APP_LOOKUP when app risk is enabled, APP_DETAIL
            // otherwise; a later change applies from the next onStart.
            appsItem.setOnClickListener(ZipsApp.getInstance().getAppRiskManager().isEnabled() ?
                    (view) -> BusHelper.postSticky(SetUiEvent.APP_LOOKUP) :
                    (view) -> BusHelper.postSticky(SetUiEvent.APP_DETAIL));
        }
    }

    private void hideActionContainer() {
        // Hides the strip only after a finished slide; a running or unstarted one is left to
        // updateActivityMonitor.
        if( activityMonitor.isAnimationDone() ) {
            activityMonitor.setAnimating(false);
        }

        // With no ThreatEvent yet, the spinner shows and fillContent(null) draws every tile in its
        // safe default; otherwise the spinner is removed.
        if (BusHelper.getSticky(ThreatEvent.class) == null) {
            scanHelper.showSpinner();
            fillContent(null);
        } else {
            scanHelper.hide();
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(final ThreatEvent event) {
        lastStatus = event.getThreatState();
        fillContent(lastStatus);
    }

    /**
     * Setup accessibility
     * @param event {@link ToggleEvent}
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final ToggleEvent event) {
        // Acts only while accessibility is on and the fragment is visible.
        if (ZipsApp.getInstance().isAccessibilityEnabled() && isVisible()) {
            // disable content descriptions on all views (but only the first level below the inflater)
            if (accessibilityStates == null) {
                accessibilityStates = new Hashtable<>();
            }

            final ViewGroup v = (ViewGroup) getView();
            if (v == null ) { return; }

            // Only direct children of the root are changed; NO_HIDE_DESCENDANTS hides their
            // descendants from accessibility as well.
            for(int i = 0; i < v.getChildCount(); i++) {
                final View view = v.getChildAt(i);
                final String viewName = ViewAnimations.getResourceName(view);
                if (event.isOff()) {
                    final int importantForAccessibility = view.getImportantForAccessibility();

                    // The first saved value wins, so a repeated off event does not overwrite the
                    // original with the hidden state.
                    if (!accessibilityStates.containsKey(viewName)) {
                        accessibilityStates.put(viewName, importantForAccessibility);
                    }
                    view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                } else if (accessibilityStates.containsKey(viewName)) {
                    final int accessibility = accessibilityStates.get(viewName);
                    view.setImportantForAccessibility(accessibility);
                    accessibilityStates.remove(viewName);
                }
            }
        }
    }

    /**
     * Refresh the network section
     * @param event {@link ConnectivityEvent}
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(final ConnectivityEvent event) {
        // Redraws only the network tile from the sticky ThreatEvent; nothing happens before the
        // first one.
        ThreatEvent threatEvent = BusHelper.getSticky(ThreatEvent.class);
        if (threatEvent != null) {
            updateNetworkSection(threatEvent.getThreatState());
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(ZipsPausedEvent event) {
        // Delivered on a background thread, so it only resets the shared times and touches no
        // views; the item exists only after onStart.
        if (activityMonitor != null) {
            activityMonitor.resetAnimationTimes();
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(ZipsStatisticsEvent event) {
        // refresh the apps section when the malware scan date changes
        if (TextUtils.equals(event.getTag(), "STAT_MALWARE_DATE")) {
            ThreatEvent threatEvent = BusHelper.getSticky(ThreatEvent.class);
            updateAppsSection(threatEvent != null ? threatEvent.getThreatState() : null);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DangerZoneStateEvent event) {
        // Rebinding looks the menu views up again from the same root and re-reads whether app risk
        // is enabled.
        bindPinnedMenu(rootView);
    }

    /**
     * Update the dashboard data
     * @param status a {@link ThreatState}
     */
    private void fillContent(final ThreatState status) {

        // Events can arrive while no view exists; then there is nothing to draw.
        if (getView() == null) return;

        if (status != null) {
            // A null status leaves the spinner as it is, so the fillContent(null) call in
            // hideActionContainer keeps it showing.
            scanHelper.hide();
        }

        // Each section accepts a null status and then draws its safe default.
        updateShieldSection(status);
        updateDeviceSection(status);
        updateNetworkSection(status);
        updateAppsSection(status);
        updateActivityMonitor(status);
    }

    /**
     * Update shield data
     * @param status a {@link ThreatState}
     */
    private void updateShieldSection(final ThreatState status) {
        shieldSection.setScopeStatus(ShieldStatusView.ShieldScope.ALL, status);
        shieldSection.setStatusDetail2(ShieldStatusView.ShieldScope.ALL, status);
    }

    /**
     * Update device data
     * @param status a {@link ThreatState}
     */
    private void updateDeviceSection(final ThreatState status) {
        if (deviceItem != null) {
            final TextView header = deviceItem.findViewById(R.id.db_device_item_title);
            header.setText(R.string.device_safety);
            final ImageView imageView = deviceItem.findViewById(R.id.db_device_item_image);
            // Critical is tested before elevated, so a device with both shows critical; a null
            // status or no active threat gives the safe look.
            if (status == null) {
                imageView.setImageResource(R.drawable.dashboard_icon_safe);
                imageView.setBackgroundResource(R.drawable.safe_circle);
                deviceItem.setBackgroundResource(R.drawable.dashboard_item_background);
            } else if (status.getDeviceThreatClassification().hasActiveCriticalThreat()) {
                imageView.setImageResource(R.drawable.dashboard_icon_critical);
                imageView.setBackgroundResource(R.drawable.critical_circle);
                deviceItem.setBackgroundResource(R.drawable.dashboard_item_critical_background);
            } else if (status.getDeviceThreatClassification().hasActiveElevatedThreat()) {
                imageView.setImageResource(R.drawable.dashboard_icon_elevated);
                imageView.setBackgroundResource(R.drawable.elevated_circle);
                deviceItem.setBackgroundResource(R.drawable.dashboard_item_elevated_background);
            } else {
                deviceItem.setBackgroundResource(R.drawable.dashboard_item_background);
                imageView.setImageResource(R.drawable.dashboard_icon_safe);
                imageView.setBackgroundResource(R.drawable.safe_circle);
            }

            // Selection replaces only the background, so a selected critical tile still shows the
            // critical icon.
            if (currentPage == SetUiEvent.DEVICE_DETAIL) {
                deviceItem.setBackgroundResource(R.drawable.dashboard_item_background_selected);
            }

            // Prefixes a position label, item 1 of 3, for screen readers; the network and apps
            // tiles use 2 and 3.
            deviceItem.setContentDescription(getString(R.string.listitem_x_of_y, 1, 3) + " " + header.getText());
        }
    }

    /**
     * Update network data
     * @param status a {@link ThreatState}
     */
    private void updateNetworkSection(final ThreatState status) {

        if (networkItem != null) {
            final TextView header = networkItem.findViewById(R.id.db_network_title);
            header.setText(R.string.network_safety);
            final ImageView imageView = networkItem.findViewById(R.id.db_network_image);
            // A null status and a null classification both take the safe branch.
            final NetworkThreatClassification classification = status != null ? status.getNetworkThreatClassification() : null;
            if (classification == null) {
                networkItem.setBackgroundResource(R.drawable.dashboard_item_background);
                imageView.setImageResource(R.drawable.dashboard_icon_safe);
                imageView.setBackgroundResource(R.drawable.safe_circle);
                header.setText(R.string.network_safety);
            } else {
                if (classification.hasActiveCriticalThreat()) {
                    imageView.setBackgroundResource(R.drawable.critical_circle);
                    imageView.setImageResource(R.drawable.dashboard_icon_critical);
                    networkItem.setBackgroundResource(R.drawable.dashboard_item_critical_background);
                } else if (classification.hasActiveElevatedThreat()) {
                    imageView.setImageResource(R.drawable.dashboard_icon_elevated);
                    imageView.setBackgroundResource(R.drawable.elevated_circle);
                    networkItem.setBackgroundResource(R.drawable.dashboard_item_elevated_background);
                } else {
                    imageView.setImageResource(R.drawable.dashboard_icon_safe);
                    imageView.setBackgroundResource(R.drawable.safe_circle);
                    networkItem.setBackgroundResource(R.drawable.dashboard_item_background);
                }
            }

            if (currentPage == SetUiEvent.NETWORK_DETAIL) {
                networkItem.setBackgroundResource(R.drawable.dashboard_item_background_selected);
            }

            networkItem.setContentDescription(getString(R.string.listitem_x_of_y, 2, 3) + " " + header.getText());
        }

    }

    /**
     * Update apps data
     */
    private void updateAppsSection(final ThreatState status) {

        if (appsItem != null) {
            final TextView header = appsItem.findViewById(R.id.db_apps_title);
            header.setText(R.string.apps_safety);

            final ImageView icon = appsItem.findViewById(R.id.db_apps_image);
            final AppThreatClassification appsThreatClassification = status != null ? status.getAppThreatClassification() : null;
            if (appsThreatClassification != null) {
                // CRITICAL is checked before IMPORTANT, and IMPORTANT maps to the elevated look.
                if (appsThreatClassification.hasActiveThreat(ThreatSeverity.CRITICAL)) {
                    icon.setImageResource(R.drawable.dashboard_icon_critical);
                    icon.setBackgroundResource(R.drawable.critical_circle);
                    appsItem.setBackgroundResource(R.drawable.dashboard_item_critical_background);
                } else if (appsThreatClassification.hasActiveThreat(ThreatSeverity.IMPORTANT)) {
                    icon.setImageResource(R.drawable.dashboard_icon_elevated);
                    icon.setBackgroundResource(R.drawable.elevated_circle);
                    appsItem.setBackgroundResource(R.drawable.dashboard_item_elevated_background);
                } else {
                    icon.setImageResource(R.drawable.dashboard_icon_safe);
                    icon.setBackgroundResource(R.drawable.safe_circle);
                    appsItem.setBackgroundResource(R.drawable.dashboard_item_background);
                }
            } else {
                icon.setImageResource(R.drawable.dashboard_icon_safe);
                icon.setBackgroundResource(R.drawable.safe_circle);
                appsItem.setBackgroundResource(R.drawable.dashboard_item_background);
            }

            final TextView detail = appsItem.findViewById(R.id.db_apps_detail);

            final ImageView badge = appsItem.findViewById(R.id.db_apps_badge);
            final AppRiskManager appRiskManager = ZipsApp.getInstance().getAppRiskManager();
            // Badge and detail show only when app risk is enabled and its last scan date is later
            // than its last shown date.
            if( appRiskManager.isEnabled() && appRiskManager.getLastScanDate() > appRiskManager.getLastShownDate() ) {
                badge.setVisibility(View.VISIBLE);
                detail.setVisibility(View.VISIBLE);
            } else {
                badge.setVisibility(View.GONE);
                detail.setVisibility(View.GONE);
            }

            // Both app pages select the apps tile, matching the two targets its click listener can
            // post.
            if (currentPage == SetUiEvent.APP_LOOKUP || currentPage == SetUiEvent.APP_DETAIL) {
                appsItem.setBackgroundResource(R.drawable.dashboard_item_background_selected);
            }

            appsItem.setContentDescription(getString(R.string.listitem_x_of_y, 3, 3) + " " + header.getText());
        }
    }

    private void updateActivityMonitor(final ThreatState status) {
        // update activity monitor
        final boolean animate = status != null && !status.isDisabled() && (ZipsStatistics.getScanTotal() != 0);
        activityMonitor.setAnimating(animate);
    }

    public void setCurrentPage(SetUiEvent page) {
        // Reads the page being replaced, so markShown runs whenever the page left behind is
        // APP_LOOKUP.
        if(currentPage == SetUiEvent.APP_LOOKUP) {
            ZipsApp.getInstance().getAppRiskManager().markShown();
        }

        currentPage = page;
        // Redraws the tiles with the last status so the selection highlight follows the new page.
        fillContent(lastStatus);

        // Both pinned items are reset first, so at most one ends up highlighted.
        appRiskItem.setBackgroundResource(R.drawable.pinned_menu_item_background);
        deviceMonitorItem.setBackgroundResource(R.drawable.pinned_menu_item_background);

        if (page == SetUiEvent.DANGER_ZONE) {
            appRiskItem.setBackgroundResource(R.drawable.pinned_menu_item_background_selected);
        } else if (page == SetUiEvent.ACTIVITY_MONITOR) {
            deviceMonitorItem.setBackgroundResource(R.drawable.pinned_menu_item_background_selected);
        }

    }
}
