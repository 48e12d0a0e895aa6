package com.prinevia.zips.ui.eula;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.base.BaseTopBarFragment;
import com.prinevia.zips.bus.BusHelper;
import com.prinevia.zips.bus.events.EulaAcceptedEvent;
import com.prinevia.zips.bus.events.EulaDeclinedEvent;
import com.prinevia.zips.ui.util.AppUtils;

import gov.nyc.zips.R;

/**
 * Shows the EULA text. Accept posts EulaAcceptedEvent, after which the state machine moves on.
 * Decline goes through the activity's back handling, which asks for confirmation before it posts
 * EulaDeclinedEvent.
 */
public class EulaFragment extends BaseTopBarFragment {

    @Override
    public boolean showsTopBar() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.eula_fragment, container, false);

        ((TextView) root.findViewById(R.id.eula_text)).setText(ZipsApp.getInstance().getEulaManager().getEulaBody(getContext()));

        root.findViewById(R.id.eula_accept).setOnClickListener(v -> BusHelper.post(new EulaAcceptedEvent()));
        root.findViewById(R.id.eula_decline).setOnClickListener(v -> {
            if (AppUtils.confirmEulaDecline(getActivity())) {
                getActivity().onBackPressed();
            } else {
                BusHelper.post(new EulaDeclinedEvent());
            }
        });
        return root;
    }
}
