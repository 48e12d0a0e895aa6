/*
 * Shows a share screen with the overall shield status. Tapping the share button builds a
 * plain-text ACTION_SEND intent from the on-screen message and the share_url string, opens the
 * system chooser and covers the screen with a glass pane. mShareAttempted then makes onResume and
 * onHiddenChanged hide that pane when the fragment returns. The shield status comes from sticky
 * ThreatEvent deliveries while the fragment is registered between onResume and onPause.
 */
package com.prinevia.zips.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prinevia.zips.ThreatState;
import com.prinevia.zips.base.BaseTopBarFragment;
import com.prinevia.zips.bus.BusHelper;
import com.prinevia.zips.bus.events.ThreatEvent;
import com.prinevia.zips.ui.util.ShieldStatusView;

import gov.nyc.zips.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment for sharing the app with others.
 */
public class ShareFragment extends BaseTopBarFragment {

    private ShieldStatusView mStatusController;
    /**
     * Set once a share chooser has been launched, and read when the fragment is resumed or shown
     * again.
     */
    private boolean mShareAttempted = false;

    /**
     * Empty constructor required for fragment subclasses
     */
    public ShareFragment() {
    }

    @Override
    public CharSequence getTitle(Context context) {
        return context.getString(R.string.share_menu_item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.share_fragment, container, false);
        mStatusController = new ShieldStatusView(v.findViewById(R.id.status_container));
        View shareButton = v.findViewById(R.id.share_button);
        // The share button may be absent from the layout, in which case no click handler is set.
        if (shareButton != null) {
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");

                    // The shared text is the message shown on screen, four spaces, then share_url
                    // formatted with userId.
                    StringBuffer sb = new StringBuffer();
                    TextView shareTextView = (TextView) getView().findViewById(R.id.share_message);
                    String msg = shareTextView.getText().toString();
                    sb.append(msg).append("    ");

                    String userId = "user_id";
                    sb.append(getString(R.string.share_url, userId));
                    intent.putExtra(Intent.EXTRA_TEXT, sb.toString());

                    startActivity(Intent.createChooser(intent, getString(R.string.share_menu_item)));
                    // The glass pane goes up after the chooser is started and covers the screen
                    // until the fragment resumes or is shown again.
                    getView().findViewById(R.id.glassPane).setVisibility(View.VISIBLE);
                    mShareAttempted = true;
                }
            });
        }
        return v;
    }


    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(ThreatEvent event) {
        String info = "onEvent:" + event.toString();

        ThreatState ts = event.getThreatState();
        // Uses the ALL scope, so the shield reflects the whole ThreatState rather than one area.
        mStatusController.setScopeStatus(ShieldStatusView.ShieldScope.ALL, ts);

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        String info = "isHiddenChanged(" + hidden + ")";
        // After a share attempt, showing the fragment again hides the glass pane.
        if (!hidden && mShareAttempted) {
            getView().findViewById(R.id.glassPane).setVisibility(View.GONE);
        }
    }



    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here stops threat updates while the fragment is paused; the sticky event
        // is delivered again on the next register.
        BusHelper.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        BusHelper.register(this);
        // mShareAttempted is never reset in this class, so every resume after the first share
        // hides the glass pane.
        if (mShareAttempted) {
            getView().findViewById(R.id.glassPane).setVisibility(View.GONE);
        }
    }

}
