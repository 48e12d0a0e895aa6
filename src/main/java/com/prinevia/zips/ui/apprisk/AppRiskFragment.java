/*
 * Shows the app risk list for launchable installed packages plus packages of suspected APKs in the
 * download directory, with a search box that filters that list at once and, after a pause in
 * typing, queries for apps online. refreshAppRisks builds appRisks from cached risks or
 * placeholders and starts lookups whose answers come back through onResult. notifyTask then copies
 * appRisks into the adapter on the UI thread by posting to searchInput. Event bus subscribers,
 * registered in onResume and unregistered in onPause, refresh the list and status panel as scans
 * progress and threats change. Scan state is read from STAT_MALWARE_PERCENT and STAT_MALWARE_DATE:
 * a percent from 1 to 99 means a scan is running, and a positive date or 100 percent means results
 * can be shown.
 */
package com.prinevia.zips.ui.apprisk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.apprisk.AppRisk;
import com.prinevia.zdetection.api.v1.apprisk.AppRiskLookupResult;
import com.prinevia.zdetection.api.v1.apprisk.AppRiskQueryResult;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.ApkUtil;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.base.ActivityUtils;
import com.prinevia.zips.base.BaseTopBarFragment;
import com.prinevia.zips.bus.BusHelper;
import com.prinevia.zips.bus.events.AppUninstalledEvent;
import com.prinevia.zips.bus.events.SetUiEvent;
import com.prinevia.zips.bus.events.ShowToastEvent;
import com.prinevia.zips.bus.events.ThreatEvent;
import com.prinevia.zips.bus.events.ThreatMitigatedEvent;
import com.prinevia.zips.bus.events.ZipsStatisticsEvent;
import com.prinevia.zips.ui.LocatorLoadingView;
import com.prinevia.zips.ui.util.ShieldStatusView;
import com.prinevia.zips.ui.util.ViewAnimations;

import gov.nyc.zips.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own AppRiskLookupResult, so each per-package lookup started in refreshAppRisks
 * reports back to onResult or onException.
 */
public class AppRiskFragment extends BaseTopBarFragment implements AppRiskLookupResult {
    private ShieldStatusView statusPanel;
    private RecyclerView appList;
    private LocatorLoadingView stateView;
    private AppRiskAdapter adapter;
    /**
     * Sorted package ids that appRisks was last built from; refreshAppRisks compares a fresh
     * sorted list against it to skip rebuilding when nothing changed. Changed only while holding
     * the appRisks lock.
     */
    private final List<String> installedPackages = new ArrayList<>();
    /**
     * Holds one entry per package in installedPackages: a cached risk, an adapter placeholder, or
     * a lookup result. The UI thread, background event threads and lookup callbacks all lock this
     * list before touching it.
     */
    private final List<AppRisk> appRisks = new ArrayList<>();
    private View searchIcon;
    private View clearButton;
    private View noResultsView;
    private EditText searchInput;
    private TextWatcher searchWatcher;
    /**
     * Lower-case language of the default locale, set in onStart and read by isSearchable.
     */
    private String language = null;
    /**
     * Kept as a field so it can be posted with a delay after search results arrive and cancelled
     * with removeCallbacks when the user types again.
     */
    final Runnable hideKeyboardTask = new Runnable() {
        @Override
        public void run() {
            hideKeyboard();
        }
    };
    /**
     * Trimmed search text, set by the text watcher and in onResume. searchTask and notifyTask read
     * it when they run, not when they are posted.
     */
    private String query = "";
    /**
     * Online search, posted with a 500 ms delay on each text change and cancelled on the next one,
     * so a query is only sent after a pause in typing.
     */
    private final Runnable searchTask = new Runnable() {
        // Needs more than two characters, except for zh, vi, ko and ja, where any non-null query
        // qualifies. For example, in English "map" passes and "ma" does not.
        boolean isSearchable(@Nullable String p) {
            return (p != null) && (
                    (p.length() > 2) ||
                            (language.equals("zh") || language.equals("vi") || language.equals("ko") || language.equals("ja"))
            );
        }

        // Swaps the list for the no-results message when the adapter has no items. It is posted to
        // searchInput so the view changes run on the UI thread even when called from a query
        // callback.
        private void updateEmptyState() {
            searchInput.post(() -> {
                if (adapter.getItemCount() == 0) {
                    appList.setVisibility(View.INVISIBLE);
                    noResultsView.setVisibility(View.VISIBLE);
                    noResultsView.bringToFront();
                } else {
                    appList.setVisibility(View.VISIBLE);
                    noResultsView.setVisibility(View.INVISIBLE);
                }
            });
        }

        @Override
        public void run() {
            if (isSearchable(query)) {
                // While a scan is running no online query is sent; only the empty state is
                // refreshed to match the local filter.
                if (isScanInProgress()) {
                    updateEmptyState();
                } else {
                    stateView.showSpinner();
                    stateView.setGlassPaneInteractive(false);
                    ZDetection.getAppRisks(getContext()).query(query, new AppRiskQueryResult() {
                        @Override
                        public void onException(Exception e) {
                            stateView.hide();
                        }

                        @Override
                        public void onResult(List<AppRisk> foundRisks) {
                            stateView.hide();
                            // Earlier online results are dropped first, so the results of this
                            // query replace them instead of adding to them.
                            adapter.clearSearchResults(false);
                            for (AppRisk f : foundRisks) {
                                //don't show app that is installed in online search
                                if (!installedPackages.contains(f.getPackageName())) {
                                    adapter.addSearchResult(f);
                                }
                            }
                            updateEmptyState();
                            // The query callback may not run on the UI thread, so the redraw is
                            // posted.
                            searchInput.post(() -> {
                                adapter.notifyDataSetChanged();
                            });
                            // The keyboard hides 250 ms after results arrive; a new keystroke
                            // cancels this in beforeTextChanged.
                            searchInput.postDelayed(hideKeyboardTask, 250);
                        }
                    });
                }
            } else {
                // A query that is too short only closes any loading indicator.
                stateView.hide();
            }
        }
    };
    /**
     * Copies appRisks into the adapter under the lock, then reapplies a non-empty query so an
     * active search survives the list update. With no query it only redraws.
     */
    private final Runnable notifyTask = new Runnable() {
        @Override
        public void run() {
            synchronized (appRisks) {
                adapter.updateList(appRisks);
            }
            if (query.length() > 0) {
                adapter.setFilter(query);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Returns true only when the saved list and the list layout state were read and applied
     * without an exception. Any exception returns false, so onCreateView falls back to
     * refreshAppRisks.
     */
    @SuppressWarnings("unchecked")
    private boolean restoreState(final Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return false;
        }

        try {
            final List<AppRisk> risks =
                    (List<AppRisk>) savedInstanceState.getSerializable("APP_RISK_LIST");
            adapter.updateList(risks);
            final Parcelable savedRecyclerLayoutState =
                    savedInstanceState.getParcelable("RECYCLER_STATE");
            appList.getLayoutManager().onRestoreInstanceState(savedRecyclerLayoutState);
            return true;
        } catch (final Exception e) {
            return false;
        }

    }

    /**
     * Saves only once a scan has a date or has reached 100 percent. The adapter's full risk list
     * is stored when it is non-empty, along with the list layout state. Any Throwable is caught,
     * and outState is returned either way.
     */
    private Bundle saveState(@NonNull final Bundle outState) {
        if (ZipsStatistics.getLStat("STAT_MALWARE_DATE") > 0 ||
                ZipsStatistics.getLStat("STAT_MALWARE_PERCENT") == 100) {
            try {
                if (adapter != null) {
                    List<AppRisk> risks = adapter.getAllRisks();
                    if (risks != null && risks.size() > 0) {
                        outState.putSerializable("APP_RISK_LIST",
                                (Serializable) risks);
                    }
                }
                Parcelable savedRecyclerLayoutState = appList.getLayoutManager().onSaveInstanceState();
                if (savedRecyclerLayoutState != null) {
                    outState.putParcelable("RECYCLER_STATE", savedRecyclerLayoutState);
                }
            } catch (Throwable e) {
                final String result = "\tException on saveInstance: " + e;
            }
        }
        return outState;
    }

    /**
     * Does nothing until a sticky ThreatEvent exists. A finished scan shows the threat detail. A
     * running scan shows a progress title, e.g. at 42 percent the scan_in_progress text followed
     * by " [42%]". Otherwise the starting_app_scan title is shown.
     */
    private void updateStatus() {
        final ThreatEvent threat = BusHelper.getSticky(ThreatEvent.class);
        if (threat != null) {
            statusPanel.setScopeStatus(ShieldStatusView.ShieldScope.APPS, threat.getThreatState());
            final long malwarePercent = ZipsStatistics.getLStat("STAT_MALWARE_PERCENT");
            if (malwarePercent == 100 || ZipsStatistics.getLStat("STAT_MALWARE_DATE") > 0) {
                statusPanel.setStatusDetail2(ShieldStatusView.ShieldScope.APPS, threat.getThreatState());
                statusPanel.setVisible(!ActivityUtils.getHostOrDefault().hasFragment());
            } else if (malwarePercent > 0 && malwarePercent < 100) {
                statusPanel.setVisible(true);
                final StringBuilder builder = (new StringBuilder(getString(R.string.scan_in_progress)).append(" [").append(malwarePercent).append("%]"));
                statusPanel.setTitle(builder.toString());
            } else {
                statusPanel.setVisible(true);
                statusPanel.setTitle(getString(R.string.starting_app_scan));
            }
        }
    }

    private void hideKeyboard() {
        if (getActivity() != null) {
            final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && getView() != null) {
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }
        }
    }

    /**
     * A percent from 1 to 99 counts as running; 0 and 100 do not.
     */
    private boolean isScanInProgress() {
        long malwarePercent = ZipsStatistics.getLStat("STAT_MALWARE_PERCENT");
        return malwarePercent > 0 && malwarePercent < 100;
    }

    /**
     * Rebuilds appRisks only when the sorted package set differs from installedPackages. Each
     * package has its notification cancelled and gets either its cached risk, or an adapter
     * placeholder plus an async lookup answered through onResult. In both branches notifyTask is
     * posted to push the list to the adapter. It is called from background event threads as well
     * as onCreateView, hence the lock.
     */
    private void refreshAppRisks() {
        String result;
        synchronized (appRisks) {
            //installed package ids, plus packages of suspected APKs in the download directory
            List<String> packages = ZipsApp.getInstance().getAppRiskManager().getLaunchablePackages();

            // Suspected APKs count only when their file is in the download directory, and a
            // package already in the list is not added twice.
            for (Threat t : ThreatUtil.getActiveThreats(ThreatType.APK_SUSPECTED)) {
                result = "\tThreat: source: " + t.getMalwareSource() +
                        " path: " + t.getMalwarePath();
                if (ApkUtil.isInDownloadDirectory(t.getMalwarePath())) {
                    result = "\t\tThis is downloaded: " + t.getMalwareName();
                    result = "\t\tPackage: " + t.getPackageName();
                    if (!packages.contains(t.getPackageName())) {
                        packages.add(t.getPackageName());
                    }
                }
            }
            // Sorting makes the equals check below independent of the order in which the packages
            // were returned.
            Collections.sort(packages);

            result = "\tInstalled packages: " + installedPackages.size();
            // If the set is unchanged, the existing entries and their lookups are kept, and only
            // the adapter is refreshed.
            if (!installedPackages.equals(packages)) {
                synchronized (appRisks) {
                    appRisks.clear();
                    installedPackages.clear();
                    installedPackages.addAll(packages);

                    for (String p : installedPackages) {
                        ZipsApp.getInstance().getAppRiskManager().cancelNotificationFor(p);
                        AppRisk cached = ZDetectionInternal.getAppRiskManager(getContext()).getCached(p);
                        if (cached != null) {
                            result = "\t" + p + " cached...";
                            appRisks.add(cached);
                        } else {
                            result = "\t" + p + " Looking up...";
                            // The placeholder keeps the row visible until onResult replaces it by
                            // matching the package name.
                            appRisks.add(adapter.createRiskForPackage(p));
                            ZDetection.getAppRisks(getContext()).lookup(p, this);
                        }
                    }
                    searchInput.post(notifyTask);
                }//synchronized (appRisks)
            } else {
                searchInput.post(notifyTask);
            }
        }//synchronized (appRisks)
    }

    private void refreshStatus() {
        updateStatus();
    }

    /**
     * The enabled hint appears only when the risk manager is enabled and no scan is running.
     */
    private void updateSearchHint() {
        boolean is_manager_enabled = ZDetectionInternal.getAppRiskManager(getContext()).isEnabled();
        if (is_manager_enabled && !isScanInProgress()) {
            //search bar should show the enter an app name hint.
            searchInput.setHint(R.string.apprisk_search_hint_enabled);
        } else {
            //still scanning
            searchInput.setHint(R.string.apprisk_search_hint_disabled);
        }
    }

    @Override
    public CharSequence getTitle(Context context) {
        return context.getString(R.string.apps_safety);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        final View result = inflater.inflate(R.layout.apprisk_fragment, container, false);
        statusPanel = new ShieldStatusView(result.findViewById(R.id.status_container));
        statusPanel.postVisibility(true);
        noResultsView = result.findViewById(R.id.no_results_message);
        searchInput = result.findViewById(R.id.apprisk_search_input);
        updateSearchHint();
        searchIcon = result.findViewById(R.id.apprisk_search_icon);
        clearButton = result.findViewById(R.id.apprisk_search_clear);
        // Cancels any pending online search before clearing the text. setText("") also reaches the
        // text watcher attached in onStart, which drops the online results.
        clearButton.setOnClickListener(v -> {
            if (searchInput.getText().length() > 0) {
                searchInput.post(() -> {
                    searchInput.removeCallbacks(searchTask);
                    stateView.hide();
                    searchInput.setText("");
                    adapter.setFilter("");
                    hideKeyboard();
                    searchInput.clearFocus();
                    ViewAnimations.fadeIn(searchIcon, 150);
                    ViewAnimations.fadeOut(clearButton, 150);
                });
            }
        });

        appList = result.findViewById(R.id.privacy_app_list);
        stateView = new LocatorLoadingView(getActivity(), (ViewGroup) result);
        adapter = new AppRiskAdapter(getActivity());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        appList.setLayoutManager(layoutManager);
        // Changes to the item count do not resize the RecyclerView itself.
        appList.setHasFixedSize(true);
        if (appList.getItemAnimator() != null) {
            // Changed items are redrawn in place without the change animation.
            appList.getItemAnimator().setChangeDuration(0);
        }
        // Opens the detail screen through a sticky SetUiEvent when the risk has a report date or
        // the scan has finished. Otherwise only a toast says the scan is running or starting.
        adapter.setOnRiskClickListener((risk) -> {
            final long malwareDate = ZipsStatistics.getLStat("STAT_MALWARE_DATE");
            final long malwarePercent = ZipsStatistics.getLStat("STAT_MALWARE_PERCENT");
            if (risk.getReportDate() > 0 || malwareDate > 0 || malwarePercent == 100) {
                SetUiEvent event = SetUiEvent.APP_PRIVACY_DETAIL;
                event.putExtra("entry", risk);
                event.putExtra("title", " ");
                BusHelper.postSticky(event);
            } else {
                final String message;
                if(isScanInProgress()) {
                    message = getString(R.string.scan_in_progress);
                } else {
                    message = getString(R.string.starting_app_scan);
                }
                BusHelper.post(ShowToastEvent.create(message));
            }
        });
        appList.setAdapter(adapter);
        // wasScrolling makes the keyboard hide once per drag, at its start, and resets when the
        // list comes to rest.
        final RecyclerView.OnScrollListener listener = new RecyclerView.OnScrollListener() {
            boolean wasScrolling;

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        wasScrolling = false;
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        if (!wasScrolling) {
                            wasScrolling = true;
                            hideKeyboard();
                            searchInput.clearFocus();
                        }
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        break;
                }
            }
        };
        appList.setOnScrollListener(listener);
        // restoreState is tried only with a saved bundle. If it fails, the list is built from
        // scratch.
        if (savedInstanceState == null || !restoreState(savedInstanceState)) {
            //no state to restore, so just refresh.
            refreshAppRisks();
        }
        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        saveState(new Bundle());
    }

    /**
     * Runs on a background thread and refreshes only when the removed package is in the current
     * list. refreshAppRisks takes the same lock again, which Java monitors allow.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.BACKGROUND)
    public void onEvent(final AppUninstalledEvent event) {
        final String log = "onEvent:" + event.toString();
        synchronized (appRisks) {
            if (installedPackages.contains(event.getPackageName())) {
                refreshAppRisks();
            }
        }
    }

    /**
     * Acts only on events more than 10 seconds old, such as a sticky event replayed when onResume
     * registers. An event 3 seconds old is ignored.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.BACKGROUND)
    public void onEvent(final ThreatEvent event) {
        final String log = "onEvent:" + event.toString();
        if ((System.currentTimeMillis() - event.getTimestamp()) > TimeUnit.SECONDS.toMillis(10)) {
            refreshAppRisks();
            searchInput.post(() -> {
                adapter.notifyDataSetChanged();
                updateStatus();
            });
        }
    }

    /**
     * Only mitigated suspected APKs matter here, because those are the threats that add
     * download-directory packages to the list.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.BACKGROUND)
    public void onEvent(final ThreatMitigatedEvent event) {
        final String log = "onEvent:" + event.toString();
        if (event.getThreat().getThreatType() == ThreatType.APK_SUSPECTED) {
            refreshAppRisks();
            searchInput.post(() -> {
                adapter.notifyDataSetChanged();
                updateStatus();
            });
        }
    }

    /**
     * Reacts only to the four scan-related tags. The hint and list redraw only when the scan has a
     * date or is at 100 percent, while the status panel updates for each of these tags. All view
     * work is posted, because events arrive on a background thread.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.BACKGROUND)
    public void onEvent(final ZipsStatisticsEvent event) {
        if (TextUtils.equals(event.getTag(), "STAT_APPRISK_SCAN_DATE") ||
                TextUtils.equals(event.getTag(), "STAT_MALWARE_START") ||
                TextUtils.equals(event.getTag(), "STAT_MALWARE_DATE") ||
                TextUtils.equals(event.getTag(), "STAT_MALWARE_PERCENT")) {
            final String log = "onEvent:" + event.toString();
            if (TextUtils.equals(event.getTag(), "STAT_MALWARE_DATE") ||
                    ZipsStatistics.getLStat("STAT_MALWARE_PERCENT") == 100) {
                searchInput.post(() -> {
                    updateSearchHint();
                    adapter.notifyDataSetChanged();
                });
            }
            searchInput.post(() -> updateStatus());
        }
    }

    /**
     * A failed lookup shows the error with a retry action that only reapplies the current filter
     * and hides the error.
     */
    @Override
    public void onException(final Exception exception) {
        final String result = "\tonException: " + exception;
        stateView.showError2(exception.toString());
        stateView.setRetryListener((v) -> {
            //refresh
            adapter.setFilter(query);
            stateView.hide();
        });
    }

    /**
     * Cancels pending search and list updates and stops event delivery, pairing with the
     * registration in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (searchInput != null) {
            searchInput.removeCallbacks(searchTask);
            searchInput.removeCallbacks(notifyTask);
        }
        BusHelper.unregister(this);
    }

    /**
     * Removes every entry with the same package, whether a placeholder or an earlier result,
     * before adding the new one, so each package appears once. notifyTask is posted 500 ms after
     * each result.
     */
    @Override
    public void onResult(final AppRisk result) {
        String output;
        synchronized (appRisks) {
            output = "\tonResult(" + appRisks.size() + ") " + result;
            Iterator<AppRisk> iterator = appRisks.iterator();
            while (iterator.hasNext()) {
                AppRisk appRisk = iterator.next();
                if (TextUtils.equals(appRisk.getPackageName(), result.getPackageName())) {
                    iterator.remove();
                }
            }
            appRisks.add(result);
            output = "\tSize: " + appRisks.size();
        }//synchronized (appRisks)
        searchInput.postDelayed(notifyTask, 500);
    }

    /**
     * Text still in searchInput is treated as a live query. The clear button is shown and
     * searchTask is posted at once, without the typing delay.
     */
    @Override
    public void onResume() {
        super.onResume();
        String result = "\tZipsStatistics.getLStat(ZipsStatistics.STAT_MALWARE_DATE): " +
                ZipsStatistics.getLStat("STAT_MALWARE_DATE");

        result = "\tZipsStatistics.getLStat(ZipsStatistics.STAT_MALWARE_PERCENT): " +
                ZipsStatistics.getLStat("STAT_MALWARE_PERCENT");

        ZipsApp.getInstance().getAppRiskManager().refresh();
        refreshStatus();
        query = searchInput.getText().toString();
        if (query.length() > 0) {
            clearButton.setVisibility(View.VISIBLE);
            searchIcon.setVisibility(View.GONE);
            searchInput.post(searchTask);
        } else {
            searchIcon.setVisibility(View.VISIBLE);
        }
        BusHelper.register(this);
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState) {
        saveState(outState);
    }

    /**
     * Captures the language used by isSearchable and attaches the watcher, which onStop detaches.
     */
    @Override
    public void onStart() {
        super.onStart();
        language = Locale.getDefault().getLanguage().toLowerCase();
        String result = "\tLanguage: " + language;
        searchWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Each change cancels the pending search and keyboard hide, so the 500 ms delay
                // counts from the last change.
                searchInput.removeCallbacks(searchTask);//no scheduled searches
                searchInput.removeCallbacks(hideKeyboardTask);
                stateView.hide();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                AppRiskFragment.this.query = s.toString().trim();
                appList.setVisibility(View.VISIBLE);
                noResultsView.setVisibility(View.GONE);
                // Non-empty text filters the local list at once and schedules the online search.
                // Empty text drops online results and shows the full list.
                if (!TextUtils.isEmpty(query)) {
                    ViewAnimations.fadeIn(clearButton, 150);
                    ViewAnimations.fadeOut(searchIcon, 150);
                    adapter.setFilter(query);
                    searchInput.postDelayed(searchTask, 500);
                } else {
                    ViewAnimations.fadeIn(searchIcon, 150);
                    ViewAnimations.fadeOut(clearButton, 150);
                    adapter.clearSearchResults(false);
                    adapter.setFilter("");
                }
            }
        };
        searchInput.addTextChangedListener(searchWatcher);
    }

    @Override
    public void onStop() {
        super.onStop();
        searchInput.removeTextChangedListener(searchWatcher);
        hideKeyboard();
    }
}
