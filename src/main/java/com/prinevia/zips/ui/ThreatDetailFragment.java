package com.prinevia.zips.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zips.base.BaseTopBarFragment;
import com.prinevia.zips.ui.util.DisplayStrings;

import gov.nyc.zips.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows one threat: its name, severity, the date and time of the attack and its summary. The
 * threat is held in a field, which survives re-creation because the base fragment is retained.
 */
public class ThreatDetailFragment extends BaseTopBarFragment {

    private Threat threat;

    public static ThreatDetailFragment newInstance(Threat threat, String title) {
        ThreatDetailFragment fragment = new ThreatDetailFragment();
        fragment.threat = threat;
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public CharSequence getTitle(Context context) {
        String title = (getArguments() != null) ? getArguments().getString("title") : null;
        return (title != null) ? title : context.getString(R.string.threat_detail);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.threatlist_item, container, false);
        if (threat == null) {
            return view;
        }

        ((TextView) view.findViewById(R.id.threatlist_header)).setText(DisplayStrings.capitalizeWords(threat.getHumanThreatName()));
        ((TextView) view.findViewById(R.id.threatlist_detail_date)).setText(new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date(threat.getAttackTime())));
        ((TextView) view.findViewById(R.id.threatlist_detail_time)).setText(DateFormat.format("kk:mm", threat.getAttackTime()));
        ((TextView) view.findViewById(R.id.threatlist_extra_detail)).setText(threat.getHumanThreatSummary());

        ThreatListFragment.showSeverity((ImageView) view.findViewById(R.id.threat_indicator), threat);
        return view;
    }
}
