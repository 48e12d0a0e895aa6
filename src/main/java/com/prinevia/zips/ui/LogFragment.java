/*
 * Shows one chosen diagnostic log as a scrolling list and lets the user reload it or send it as
 * plain text. The log kind arrives as a fragment argument, is resolved in onCreateView, and
 * decides which source fetchLogs reads. Both the swipe gesture and every resume go through
 * refreshLogs. Those calls hand the fetched list to the adapter, which inserts a date header
 * before each run of entries. The adapter also stops the refresh spinner, so refreshLayout and
 * logAdapter must exist before the first resume.
 */
package com.prinevia.zips.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.ZLogEntry;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zips.base.BaseTopBarFragment;

import gov.nyc.zips.R;

import java.util.ArrayList;
import java.util.List;

public class LogFragment extends BaseTopBarFragment {
    /**
     * Created in onCreateView and filled on each resume or swipe.
     */
    private LogAdapter logAdapter;
    private LogType logType;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Creates a log fragment for the given log type
     */
    public static LogFragment newInstance(LogType type) {
        LogFragment f = new LogFragment();

        Bundle args = new Bundle();
        // The enum constant's name is stored so onCreateView can rebuild it with LogType.valueOf.
        args.putString("log_type", type.name());
        f.setArguments(args);

        return f;
    }

    enum LogType {
        LOGS,
        SCANS,
        ACTIVE_RULES,
        RULE_RESULTS,
        RULE_DOWNLOADS,
        PHISHING
    }

    private class LogAdapter extends BaseAdapter {
        private ArrayList<ZLogEntry> entries = new ArrayList<>();

        /**
         * Rebuilds the whole row list from scratch, so a reload never appends duplicates.
         */
        void setEntries(List<ZLogEntry> pLogs) {
            entries.clear();

            // Tracks the most recent header, not the most recent log entry.
            ZLogEntry last = null;
            for (ZLogEntry logEntry : pLogs) {
                // Add date holder for the date
                if (last == null || !TextUtils.equals(last.getDate(), logEntry.getDate())) {
                    // The header is a synthetic entry with an empty body, which is what getView
                    // uses to tell headers from real rows.
                    last = ZLogEntry.create(getActivity().getApplicationContext(), logEntry.getLevel(), logEntry.getRawDate(), "");
                    entries.add(last);
                }
                entries.add(logEntry);
            }
            notifyDataSetChanged();
            // Ending the spinner here covers both the swipe path and the resume path.
            refreshLayout.setRefreshing(false);
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int pI) {
            return entries.get(pI);
        }

        @Override
        public long getItemId(int pI) {
            // Row ids are just positions, so they change whenever headers shift the list.
            return pI;
        }

        @Override
        public View getView(int pPosition, View pConvertView, ViewGroup pViewGroup) {
            // A recycled row may come from either kind, so both branches set all three
            // visibilities.
            View view = pConvertView;
            if (view == null) {
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.log_fragment_item, null);
            }

            TextView dateText = (TextView) view.findViewById(R.id.log_date);
            TextView timeText = (TextView) view.findViewById(R.id.log_time);
            TextView bodyText = (TextView) view.findViewById(R.id.log_body);

            ZLogEntry logEntry = entries.get(pPosition);
            if (TextUtils.isEmpty(logEntry.getBody())) {
                dateText.setText(logEntry.getDate());
                dateText.setVisibility(View.VISIBLE);
                timeText.setVisibility(View.GONE);
                bodyText.setVisibility(View.GONE);
            } else {
                timeText.setText(logEntry.getTime());
                // The prefix is the first character of the level's enum name, so an entry at a
                // level named WARN would read "W - text".
                bodyText.setText(logEntry.getLevel().name().substring(0, 1) + " - " + logEntry.getBody());
                dateText.setVisibility(View.GONE);
                timeText.setVisibility(View.VISIBLE);
                bodyText.setVisibility(View.VISIBLE);
            }
            return view;
        }
    }

    private List<ZLogEntry> fetchLogs() {
        if (this.logType == LogType.SCANS) {
            return ZDetectionInternal.getScanLogs(getContext());
        }
        if (this.logType == LogType.ACTIVE_RULES) {
            return ZDetectionInternal.getActiveRuleLogs(getContext());
        }
        if (this.logType == LogType.RULE_RESULTS) {
            return ZDetectionInternal.getRuleResultLogs(getContext());
        }
        if (this.logType == LogType.RULE_DOWNLOADS) {
            return ZDetectionInternal.getRuleDownloadLogs(getContext());
        }
        if (this.logType == LogType.PHISHING) {
            return ZDetectionInternal.getPhishingLogs(getContext());
        }
        // LOGS, and any type without its own branch above, reads the general log.
        return ZDetection.getLogs(getContext());
    }

    private void refreshLogs() {
        logAdapter.setEntries(fetchLogs());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View logFragmentLayout = inflater.inflate(R.layout.log_fragment, container, false);

        try {
            // A missing argument gives LOGS, and an unrecognised name makes valueOf throw, which
            // the catch also turns into LOGS.
            logType = getArguments() == null ? LogType.LOGS : LogType.valueOf(getArguments().getString("log_type", LogType.LOGS.name()));
        } catch (Exception ex) {
            logType = LogType.LOGS;
        }

        refreshLayout = (SwipeRefreshLayout) logFragmentLayout.findViewById(R.id.swiperefresh);

        final ListView logList = (ListView) logFragmentLayout.findViewById(android.R.id.list);
        // The adapter is created here, so the listener below and onResume can call refreshLogs
        // safely only after this view exists.
        logList.setAdapter(logAdapter = new LogAdapter());
        ViewCompat.setNestedScrollingEnabled(logList, true);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLogs();
            }
        });

        return logFragmentLayout;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        //Refresh logs on resume
        refreshLogs();

        if (getActivity() != null) {
            // The share button is looked up in the activity's views, and its listener is replaced
            // on each resume, so the most recently resumed log fragment handles the click.
            View shareButton = getActivity().findViewById(R.id.share_logs);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View pView) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    // Logs are fetched again rather than read from the adapter, so the shared text
                    // has no date header rows.
                    List<ZLogEntry> logs = LogFragment.this.fetchLogs();
                    StringBuilder sb = new StringBuilder();
                    for (ZLogEntry log : logs) {
                        // Each line takes the form "[date time] - body" ending with a newline.
                        sb.append("[")
                                .append(log.getDate())
                                .append(" ")
                                .append(log.getTime())
                                .append("] - ")
                                .append(log.getBody())
                                .append("\n");
                    }
                    sendIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
                    LogFragment.this.startActivity(Intent.createChooser(sendIntent, "Send the logs..."));
                }
            });
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
