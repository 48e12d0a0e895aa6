/*
 * Shows the active threats for one threat category as a list, newest first, and sends a tap on an
 * unmitigated threat on as a request to open its details. The category comes from a fragment
 * argument. UNKNOWN means every category. The list is rebuilt from the sticky ThreatEvent
 * delivered while the fragment is registered on the bus between onResume and onPause. Each rebuild
 * also updates a count label and its accessibility description in the host activity. ThreatAdapter
 * binds each threat's name, severity circle, time, date and summary, and chooses click behaviour
 * by whether the threat is mitigated.
 */
package com.prinevia.zips.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prinevia.zdetection.api.v1.Threat;
import com.prinevia.zdetection.api.v1.enums.ThreatCategory;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.base.ActivityUtils;
import com.prinevia.zips.base.BaseTopBarFragment;
import com.prinevia.zips.base.TitleProvider;
import com.prinevia.zips.bus.BusHelper;
import com.prinevia.zips.bus.events.SetUiEvent;
import com.prinevia.zips.bus.events.ThreatEvent;
import com.prinevia.zips.ui.util.DisplayStrings;
import com.prinevia.zips.ui.util.ShieldStatusView;
import com.prinevia.zips.ui.util.ViewAnimations;

import gov.nyc.zips.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ThreatListFragment extends BaseTopBarFragment implements TitleProvider {
    private ThreatAdapter adapter;
    /**
     * Set in onCreateView and read by collectThreats to choose which groups to include.
     */
    private ThreatCategory category;

    private ShieldStatusView threatListHolder;

    public static ThreatListFragment newInstance(ThreatCategory category) {
        ThreatListFragment f = new ThreatListFragment();
        Bundle args = new Bundle();
        args.putString("category", category.name());
        f.setArguments(args);
        return f;
    }

    private List<Threat> collectThreats(ThreatEvent tEvent) {
        List<Threat> threats = new ArrayList<>();

        // UNKNOWN acts as a wildcard, so each of the three checks below passes and all groups are
        // merged.
        if (category == ThreatCategory.UNKNOWN || category == ThreatCategory.APPLICATION) {
            threats.addAll(collectApplicationThreats(tEvent));
        }
        if (category == ThreatCategory.UNKNOWN || category == ThreatCategory.DEVICE) {
            threats.addAll(collectDeviceThreats(tEvent));
        }
        if (category == ThreatCategory.UNKNOWN || category == ThreatCategory.NETWORK) {
            threats.addAll(collectNetworkThreats(tEvent));
        }

        // Sort the threats by time, descending
        Collections.sort(threats, new Comparator<Threat>() {
            @Override
            public int compare(Threat o1, Threat o2) {
                // Long.compare with the arguments swapped orders newest first: attack times 100,
                // 300 and 200 come out as 300, 200, 100.
                return Long.compare(o2.getAttackTime(), o1.getAttackTime());
            }
        });

        return threats;
    }

    /**
     * Only IMPORTANT and CRITICAL active threats are taken; a null event yields an empty
     * collection. The device and network collectors below follow the same rule.
     */
    private Collection<? extends Threat> collectApplicationThreats(ThreatEvent tEvent) {
        List<Threat> threats = new ArrayList<>();
        if (tEvent != null) {
            threats.addAll(tEvent.getThreatState().getApplicationThreats().getActiveThreats(ThreatSeverity.IMPORTANT));
            threats.addAll(tEvent.getThreatState().getApplicationThreats().getActiveThreats(ThreatSeverity.CRITICAL));
        }
        return threats;
    }

    private Collection<? extends Threat> collectDeviceThreats(ThreatEvent tEvent) {
        List<Threat> threats = new ArrayList<>();
        if (tEvent != null) {
            threats.addAll(tEvent.getThreatState().getDeviceThreats().getActiveThreats(ThreatSeverity.IMPORTANT));
            threats.addAll(tEvent.getThreatState().getDeviceThreats().getActiveThreats(ThreatSeverity.CRITICAL));
        }
        return threats;
    }

    private Collection<? extends Threat> collectNetworkThreats(ThreatEvent tEvent) {
        List<Threat> threats = new ArrayList<>();
        if (tEvent != null) {
            threats.addAll(tEvent.getThreatState().getNetworkThreats().getActiveThreats(ThreatSeverity.IMPORTANT));
            threats.addAll(tEvent.getThreatState().getNetworkThreats().getActiveThreats(ThreatSeverity.CRITICAL));
        }
        return threats;
    }

    protected void refreshThreats(ThreatEvent tEvent) {
        List<Threat> threats = collectThreats(tEvent);

        // The count label is found through the activity, so it must already be attached to the
        // activity's views when an event arrives.
        TextView threatCount = (TextView) getActivity().findViewById(R.id.threat_list_total_threats);
        threatCount.setText(Integer.toString(threats.size()));
        adapter.setThreats(threats);

        View activeIssuesContainer = getActivity().findViewById(R.id.active_count_container);
        if (activeIssuesContainer != null) {
            // The container's spoken description carries the same count as the label, formatted
            // into the active_issues string.
            activeIssuesContainer.setContentDescription(getString(R.string.active_issues, threats.size()));
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View threatListLayout = inflater.inflate(R.layout.threatlist, container, false);

        FragmentActivity hostActivity = getActivity();

        String requestedCategoryStr = getArguments() == null ? ThreatCategory.UNKNOWN.name() : getArguments().getString("category", ThreatCategory.UNKNOWN.name());
        // With arguments present, the stored name goes through valueOf, which throws on a name
        // that is not a ThreatCategory constant.
        category = getArguments() == null ? ThreatCategory.UNKNOWN : ThreatCategory.valueOf(requestedCategoryStr);

        RecyclerView recyclerView = (RecyclerView) threatListLayout.findViewById(R.id.eventlog);
        recyclerView.setHasFixedSize(false);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(hostActivity);
        recyclerView.setLayoutManager(mLayoutManager);
        // Created before onResume registers for events, because refreshThreats calls into the
        // adapter as soon as a sticky event is delivered.
        adapter = new ThreatAdapter(hostActivity);
        recyclerView.setAdapter(adapter);

        // Set the threat count label
        TextView threatCountLabel = (TextView) threatListLayout.findViewById(R.id.threat_list_total_threats_label);
        threatCountLabel.setText(R.string.active_issues_title);

        threatListHolder = new ShieldStatusView(threatListLayout);
        // The shield view is hidden when the host shows the dashboard beside this screen.
        threatListHolder.setVisible(!ActivityUtils.getHostOrDefault().hasFragment());

        return threatListLayout;
    }

    /**
     * Being sticky and on the main thread, the last posted ThreatEvent is handed over when this
     * fragment registers, so the list fills on resume without waiting for a new event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(ThreatEvent tEvent) {
        String message = "onEvent:" + tEvent.toString();
        refreshThreats(tEvent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering on pause stops refreshes while hidden, and the sticky event brings the
        // list up to date again on the next resume.
        BusHelper.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        BusHelper.register(this);
    }

    @Override
    public CharSequence getTitle(Context pContext) {
        return pContext.getString(R.string.active_issues_title);
    }

    private class ThreatAdapter extends RecyclerView.Adapter<ThreatAdapter.ThreatViewHolder> {
        private final Context context;
        private List<Threat> threats = new ArrayList<>();
        /**
         * Locale.US keeps the date fields in ASCII digits whatever the device language, giving a
         * zero-padded year/month/day form.
         */
        private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);

        public class ThreatViewHolder extends RecyclerView.ViewHolder {
            public View rootView;

            ThreatViewHolder(View view) {
                super(view);
                rootView = view;
            }
        }

        ThreatAdapter(Context pContext) {
            context = pContext;
        }

        /**
         * Every bind sets both the detail visibility and the click listener, so a recycled row
         * never keeps the previous threat's state.
         */
        private void fillThreatDetails(final Context context,
                                       final View view,
                                       final Threat threat,
                                       int pPosition,
                                       int pTotalItems) {
            TextView itemNameView = (TextView) view.findViewById(R.id.threatlist_header);
            TextView detailTimeView = (TextView) view.findViewById(R.id.threatlist_detail_time);
            TextView detailDateView = (TextView) view.findViewById(R.id.threatlist_detail_date);
            TextView detailView = (TextView) view.findViewById(R.id.threatlist_extra_detail);
            final View detailContainer = view.findViewById(R.id.threatlist_details_container);
            ImageView circle = (ImageView) view.findViewById(R.id.threat_indicator);

            itemNameView.setText(DisplayStrings.capitalizeWords(threat.getHumanThreatName()));
            showSeverity(circle, threat);

            // Time uses a 24-hour hour and minute pattern, while the date below uses the adapter's
            // fixed formatter.
            detailTimeView.setText(DateFormat.format("kk:mm", threat.getAttackTime()));
            detailDateView.setText(dateFormat.format(new Date(threat.getAttackTime())));
            detailView.setText(threat.getHumanThreatSummary());

            if (threat.isMitigated()) {
                // Mitigated threats toggle their details on click
                detailContainer.setVisibility(View.GONE);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Visibility is read at click time, so repeated taps alternate between
                        // fading in and fading out.
                        boolean display = detailContainer.getVisibility() != View.VISIBLE;
                        if (display) {
                            ViewAnimations.fadeIn(detailContainer, 300L);
                        } else {
                            ViewAnimations.fadeOut(detailContainer, 150L);
                        }
                    }
                });
            }
            else {
                // Make it so that picking a threat brings up the details
                detailContainer.setVisibility(View.VISIBLE);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String title;
                        SetUiEvent event;
                        // Both branches post the same THREAT_DETAIL event with the threat attached
                        // and differ only in the title. With accessibility on, the title is the
                        // threat type's localized name; otherwise it is this screen's own title.
                        if (ZipsApp.getInstance().isAccessibilityEnabled()) {
                            event = SetUiEvent.THREAT_DETAIL;
                            event.putExtra("threat", threat);
                            title = threat.getThreatType().getLocalizedString(getContext());
                        } else {
                            event = SetUiEvent.THREAT_DETAIL;
                            event.putExtra("threat", threat);
                            title = getTitle(ZipsApp.getInstance().getApplicationContext()).toString();
                        }
                        event.putExtra("title", title);
                        // Posted sticky so a subscriber that registers after the click still
                        // receives the detail request.
                        BusHelper.postSticky(event);
                    }
                });
            }

            // The description starts with a one-based position, so the first of five rows reads as
            // item 1 of 5, then repeats the visible name, date, time and summary for screen
            // readers.
            view.setContentDescription(context.getString(R.string.listitem_x_of_y, pPosition + 1, pTotalItems) + " " + itemNameView.getText() + " " + detailDateView.getText() + " " + detailTimeView.getText() + " " + detailView.getText());
        }

        @Override
        public void onBindViewHolder(ThreatViewHolder holder, int position) {
            Threat threat = threats.get(position);
            View view = holder.rootView;
            fillThreatDetails(context, view, threat, position, getItemCount());
        }

        void setThreats(List<Threat> pThreats) {
            // The list is kept by reference, and the full-data notify redraws every row.
            threats = pThreats;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return threats.size();
        }

        @Override
        public ThreatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with the parent but not attached, as RecyclerView requires.
            View view = LayoutInflater.from(context).inflate(R.layout.threatlist_item, parent, false);
            return new ThreatViewHolder(view);
        }
    }

    /**
     * Severity picks both the circle background and the icon. Anything other than CRITICAL or
     * IMPORTANT gets the safe style. Mitigation overrides only the background; the icon still
     * reflects severity.
     */
    static void showSeverity(ImageView circle, Threat threat) {
        switch (threat.getThreatSeverity()) {
            case CRITICAL:
                circle.setBackgroundResource(R.drawable.critical_circle);
                circle.setImageResource(R.drawable.dashboard_icon_critical);
                break;
            case IMPORTANT:
                circle.setBackgroundResource(R.drawable.elevated_circle);
                circle.setImageResource(R.drawable.dashboard_icon_elevated);
                break;
            default:
                circle.setBackgroundResource(R.drawable.safe_circle);
                circle.setImageResource(R.drawable.dashboard_icon_safe);
                break;
        }

        // This check runs after the switch, so for a mitigated threat it replaces whichever
        // background the severity chose.
        if (threat.isMitigated()) {
            circle.setBackgroundResource(R.drawable.mitigated_circle);
        }
    }
}
