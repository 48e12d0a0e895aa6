/*
 * Shows threat and security-check counts for one time window (the last `days` days) in three
 * boxes: device, network and apps. Three CursorLoaders query the threat tables for rows newer than
 * the window start, and onLoadFinished keeps each cursor, sets the box's row count and colours its
 * arrow from the severity in the sticky ThreatEvent. Check counts come from ZipsStatistics and are
 * re-read every five seconds while the page is selected and resumed. setDays must be called before
 * the view is created, because the loaders read `days` when they are first built. Tapping a box
 * that has at least one threat row posts a sticky SetUiEvent asking for the detail history.
 */
package com.prinevia.zips.ui.activitymonitor;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.ThreatState;
import com.prinevia.zips.bus.BusHelper;
import com.prinevia.zips.bus.events.SetUiEvent;
import com.prinevia.zips.bus.events.ThreatEvent;
import com.prinevia.zlog.ZLog;

import gov.nyc.zips.R;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class ActivityMonitorDetailsFragment extends Fragment {

    /**
     * Created in onCreateView, so setSelected calls made before the view exists only record the
     * flag and do not start or stop polling.
     */
    private Handler handler;
    /**
     * Window length in days, used both for the loader time filter and for the ZipsStatistics
     * queries; stays 0 unless setDays is called.
     */
    private int days = 0;

    private TextView deviceThreatCount;
    private ImageView deviceArrow;

    private TextView networkThreatCount;
    private ImageView networkArrow;

    private TextView appThreatCount;
    private ImageView appsArrow;

    private TextView appCheckCount;
    private TextView deviceCheckCount;
    private TextView networkCheckCount;

    /**
     * Latest cursors handed over by the loaders; null until the first load finishes, which
     * updateDescriptions and the click listener treat as zero threats.
     */
    private Cursor deviceCursor = null;
    private Cursor appsCursor = null;
    private Cursor networksCursor = null;

    private View deviceBox;
    private View networkBox;
    private View appsBox;

    /**
     * Whether this page is the one shown in the pager; onResume re-applies it so polling restarts
     * only for the selected page.
     */
    private boolean selected = false;

    private void log(String s) {
        ZLog.i("ActivityMonitorDetailsFragment(" + days + "): " + s);
    }

   /**
    * Builds each box's accessibility description from its label, the current check-count text and
    * the cursor row count, for example "Apps, security checks, 12, 3 threats detected", with 0
    * threats while a cursor is still null.
    */
   private void updateDescriptions() {
       if(appsBox != null) {
            appsBox.setContentDescription(
                    getString(R.string.apps)
                            + " " + getString(R.string.activity_monitor_security_checks)
                            + " " + appCheckCount.getText() + " "
                            + getString(R.string.threats_detected,((appsCursor == null) ? 0: appsCursor.getCount()))
            );
        }
        if(deviceBox != null) {
            deviceBox.setContentDescription(
                    getString(R.string.activity_monitor_device)
                            + " " + getString(R.string.activity_monitor_security_checks)
                            + " " + deviceCheckCount.getText() + " "
                            + getString(R.string.threats_detected,((deviceCursor == null) ? 0 : deviceCursor.getCount()))
            );
        }
        if(networkBox != null) {
            networkBox.setContentDescription(
                    getString(R.string.networks)
                            + " " + getString(R.string.activity_monitor_security_checks)
                            + " " + networkCheckCount.getText() + " "
                            + getString(R.string.threats_detected,((networksCursor == null) ? 0 : networksCursor.getCount()))
            );
        }

    }

    /**
     * Reads the check counts from the views bound in onCreateView, so it must not run before
     * onCreateView.
     */
    private void refreshCounts() {
        deviceCheckCount.setText(ZipsStatistics.formatLong(ZipsStatistics.getDeviceScanCount(days)));
        networkCheckCount.setText(ZipsStatistics.formatLong(ZipsStatistics.getNetworkScanCount(days)));
        appCheckCount.setText(ZipsStatistics.formatLong(ZipsStatistics.getMalwareScanCount(days)));

        updateDescriptions();
    }

    /**
     * Refreshes the counts and reposts itself after 5000 ms, forming a loop that only
     * removeCallbacks in setSelected(false) or onPause ends.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refreshCounts();
            handler.postDelayed(refreshTask, 5000);
        }
    };

    /**
     * Called by the pager adapter when the tab changes: selecting starts the refresh loop at once,
     * deselecting cancels any pending run.
     */
    protected void setSelected(boolean s) {
        String message = "setSelected(" + s + " )";
        selected = s;
        if (handler != null) {
            if (selected) {
                handler.post(refreshTask);
            } else {
                handler.removeCallbacks(refreshTask);
            }
        }
    }

    /**
     * Has no effect on loaders that already exist, since the time filter is computed only when a
     * loader is created.
     */
    void setDays(int days) {
        this.days = days;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View result = inflater.inflate(R.layout.activity_monitor_detail, container, false);

        deviceBox = result.findViewById(R.id.device_box);
        deviceBox.setOnClickListener(clickListener);
        deviceThreatCount = deviceBox.findViewById(R.id.device_threat_count);
        deviceArrow = deviceBox.findViewById(R.id.device_arrow);
        deviceCheckCount = deviceBox.findViewById(R.id.device_check_count);

        networkBox = result.findViewById(R.id.network_box);
        networkBox.setOnClickListener(clickListener);
        networkThreatCount = networkBox.findViewById(R.id.network_threat_count);
        networkArrow = networkBox.findViewById(R.id.network_arrow);
        networkCheckCount = networkBox.findViewById(R.id.network_check_count);

        appsBox = result.findViewById(R.id.apps_box);
        appsBox.setOnClickListener(clickListener);
        appCheckCount = appsBox.findViewById(R.id.app_check_count);
        appThreatCount = appsBox.findViewById(R.id.app_threat_count);
        appsArrow = appsBox.findViewById(R.id.apps_arrow);

        // Start the threat count loaders
        getLoaderManager().initLoader(LOADER_NETWORK_THREATS, null, loaderCallbacks);
        getLoaderManager().initLoader(LOADER_APP_THREATS, null, loaderCallbacks);
        getLoaderManager().initLoader(LOADER_DEVICE_THREATS, null, loaderCallbacks);
        // Bound to the main thread's looper, so refreshTask runs on the UI thread and can touch
        // the views directly.
        handler = new Handler();

        return result;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops polling while the fragment is not in the foreground; onResume restarts it if the
        // page is still selected.
        if (handler != null) {
            handler.removeCallbacks(refreshTask);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Shows fresh counts at once rather than waiting for the first scheduled refresh.
        refreshCounts();
        setSelected(selected);
    }

    /**
     * Loader IDs; onLoadFinished uses them to decide which box a finished cursor belongs to.
     */
    private static final int LOADER_DEVICE_THREATS = 2;
    private static final int LOADER_APP_THREATS = 0;
    private static final int LOADER_NETWORK_THREATS = 1;

    private final LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            String selection;
            String[] args2;
            Uri uri;
            // Start of the window in epoch milliseconds; with days = 7 this is now minus
            // 604,800,000 ms, and only rows with threatTime after it are counted.
            long timeFilter = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);
            ActivityMonitorDetailsFragment.this.log("Time filter: " + new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days)));
            switch (id) {
                case LOADER_APP_THREATS:
                    uri = ZDetectionProvider.getContentUriThreatsApps(getActivity());
                    selection = "threatTime > ? ";
                    args2 = new String[]{Long.toString(timeFilter)};
                    break;
                case LOADER_NETWORK_THREATS:
                    uri = ZDetectionProvider.getContentUriThreatsNetwork(getActivity());
                    selection = "threatTime > ? ";
                    args2 = new String[]{Long.toString(timeFilter)};
                    break;
                case LOADER_DEVICE_THREATS:
                    uri = ZDetectionProvider.getContentUriThreatsDevice(getActivity());
                    selection = "threatTime > ?";
                    args2 = new String[]{Long.toString(timeFilter)};
                    break;
                default:
                    uri = ZDetectionProvider.getContentUriThreats(getActivity());
                    selection = "threatTime > ? ";
                    args2 = new String[]{Long.toString(timeFilter)};
                    break;
            }
            return new CursorLoader(getActivity(),
                    uri,
                    null,
                    selection,
                    args2,
                    null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // A null cursor is shown as zero threats.
            final int numRows = data != null ? data.getCount() : 0;
            final int id = loader.getId();
            // Severity does not come from the cursor rows but from the last sticky ThreatEvent; if
            // none has been posted the severity stays LOW.
            ThreatEvent threatEvent = BusHelper.getSticky(ThreatEvent.class);
            ThreatState threatState = null;
            if (threatEvent != null) {
                threatState = threatEvent.getThreatState();
            }
            // Stays LOW unless a CRITICAL or IMPORTANT active threat is found; CRITICAL is checked
            // first so it wins when both exist.
            ThreatSeverity severity = ThreatSeverity.LOW;
            log("onThreatCount: ID=" + id + " count=" + numRows);
            if (id == LOADER_APP_THREATS) {
                final TextView text = appThreatCount;
                final ImageView arrow = appsArrow;
                appsCursor = data;

                if (threatState != null && threatState.getAppThreats() != null) {
                    // Determine the severity
                    if (threatState.getAppThreats().hasActiveThreat(ThreatSeverity.CRITICAL)) {
                        severity = ThreatSeverity.CRITICAL;
                    } else if (threatState.getAppThreats().hasActiveThreat(ThreatSeverity.IMPORTANT)) {
                        severity = ThreatSeverity.IMPORTANT;
                    }
                }
                updateThreatView( severity,numRows, text, arrow);
            } else if (id == LOADER_DEVICE_THREATS) {
                deviceCursor = data;
                final TextView text = deviceThreatCount;
                final ImageView arrow = deviceArrow;
                if (threatState != null && threatState.getDeviceThreats() != null) {
                    // Determine the severity
                    if (threatState.getDeviceThreats().getActiveThreats(ThreatSeverity.CRITICAL).size() > 0) {
                        severity = ThreatSeverity.CRITICAL;
                    } else if (threatState.getDeviceThreats().getActiveThreats(ThreatSeverity.IMPORTANT).size() > 0) {
                        severity = ThreatSeverity.IMPORTANT;
                    }
                }
                updateThreatView( severity,numRows, text, arrow);
            } else if (id == LOADER_NETWORK_THREATS) {
                networksCursor = data;
                final TextView text = networkThreatCount;
                final ImageView arrow = networkArrow;
                if (threatState != null && threatState.getNetworkThreats() != null) {
                    // Determine the severity
                    if (threatState.getNetworkThreats().getActiveThreats(ThreatSeverity.CRITICAL).size() > 0) {
                        severity = ThreatSeverity.CRITICAL;
                    } else if (threatState.getNetworkThreats().getActiveThreats(ThreatSeverity.IMPORTANT).size() > 0) {
                        severity = ThreatSeverity.IMPORTANT;
                    }
                }
                updateThreatView( severity,numRows, text, arrow);
            }
            // Runs for every finished loader so the accessibility text picks up the new threat
            // count.
            updateDescriptions();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }

        // The colour depends on the row count first: zero rows always gives mitigated_circle,
        // whatever the severity. Otherwise, for example 3 rows with an IMPORTANT active threat
        // gives elevated_circle and the text "3", and 3 rows with only LOW gives safe_circle.
        private void updateThreatView(ThreatSeverity severity, int numRows, TextView text, ImageView arrow) {
            final int colorRes;
            if(numRows == 0) {
                colorRes = R.drawable.mitigated_circle;
            } else if(severity == ThreatSeverity.CRITICAL) {
                colorRes = R.drawable.critical_circle;
            } else if(severity == ThreatSeverity.IMPORTANT) {
                colorRes = R.drawable.elevated_circle;
            } else {
                colorRes = R.drawable.safe_circle;
            }
            arrow.setBackgroundResource(colorRes);
            arrow.setImageResource(R.drawable.ic_arrow_right);
            text.setText(Integer.toString(numRows));
        }
    };

    // Opens the threat history of the tapped box
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final String title;
            SetUiEvent event;
            if (v == deviceBox) {
                // Only go to details if we have a value
                if (deviceCursor == null || deviceCursor.getCount() <= 0) {
                    return;
                }
                // Every tapped box uses the same ACTIVITY_MONITOR_DETAIL event and tells the boxes
                // apart with the "type" extra: 1 for device, 2 for network, 3 for apps.
                event = SetUiEvent.ACTIVITY_MONITOR_DETAIL;
                event.putExtra("type", 1);
                event.putExtra("days", days);
                title = String.format(getString(R.string.activity_history_x_days), days);
            } else if (v == networkBox) {
                // Only go to details if we have a value
                if (networksCursor == null || networksCursor.getCount() <= 0) {
                    return;
                }
                event = SetUiEvent.ACTIVITY_MONITOR_DETAIL;
                event.putExtra("type", 2);
                event.putExtra("days", days);
                title = String.format(getString(R.string.activity_history_x_days), days);

            } else if (v == appsBox) {
                // Only go to details if we have a value
                if (appsCursor == null || appsCursor.getCount() <= 0) {
                    return;
                }
                event = SetUiEvent.ACTIVITY_MONITOR_DETAIL;
                event.putExtra("type", 3);
                event.putExtra("days", days);
                title = String.format(getString(R.string.activity_history_x_days), days);
            } else {
                return;
            }

            // Posting it as sticky lets a subscriber that registers later still receive the
            // request.
            event.putExtra("title", title);
            BusHelper.postSticky(event);
        }
    };
}
