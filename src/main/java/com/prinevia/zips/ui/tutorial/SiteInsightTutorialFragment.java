/*
 * Runs the two-page tutorial of the SITE_INSIGHT kind. Show Me cross-fades page 1 to page 2. On
 * page 2, a long press on the try-now text opens a share dialog, and the share link sends the
 * tutorial link through the system chooser and then fades the dialog out. The skip buttons post a
 * SKIPPED result. The fragment listens for TutorialResult from onCreateView until onDestroy. When
 * a SITE_INSIGHT result arrives while page 2 is visible, it stops listening and posts COMPLETED,
 * which the hosting activity records.
 */
package com.prinevia.zips.ui.tutorial;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prinevia.zips.bus.BusHelper;
import com.prinevia.zips.network.TutorialResult;
import com.prinevia.zips.network.TutorialStatus;
import com.prinevia.zips.network.TutorialType;
import com.prinevia.zips.ui.util.ViewAnimations;

import gov.nyc.zips.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SiteInsightTutorialFragment extends Fragment {
    /**
     * Package-private so the two listener classes can reach the pages directly.
     */
    View page1;
    View page2;

    private final View.OnClickListener skipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            BusHelper.post(TutorialResult.of(TutorialType.SITE_INSIGHT, TutorialStatus.SKIPPED));
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.site_insight_tutorial, container, false);
        page1 = view.findViewById(R.id.phish_page1);
        page1.findViewById(R.id.skip_site_insight).setOnClickListener(skipClickListener);
        page2 = view.findViewById(R.id.phish_page2);
        page2.findViewById(R.id.skip_site_insight).setOnClickListener(skipClickListener);
        ((TextView) page2.findViewById(R.id.afw_step_three_message)).
                setText(getString(R.string.afw_step_three_message, getString(R.string.app_name)));
        page2.findViewById(R.id.share_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Plain-text send intent carrying the tutorial link, offered through a chooser so
                // the user picks the app.
                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.tutorial_link));
                startActivity(Intent.createChooser(sendIntent, ""));
                // The dialog and pane are faded out once the chooser has been launched.
                ViewAnimations.fadeOut(page2.findViewById(R.id.site_insight_tutorial_share_dialog), 100);
                ViewAnimations.fadeOut(page2.findViewById(R.id.site_insight_tutorial_pane), 100);
            }
        });
        ((TextView) page2.findViewById(R.id.afw_try_now_message)).
                setOnLongClickListener(new SiteInsightLongClickListener(this));
        view.findViewById(R.id.show_me).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                logEvent("onClick");
                if (page1.getVisibility() == View.VISIBLE) {
                    ViewAnimations.crossFade(page2, page1);
                }
            }
        });
        // Registration spans onCreateView to onDestroy, wider than the view's lifetime, so onEvent
        // checks isAdded before touching page2.
        BusHelper.register(this);
        return view;
    }

    @Override
    public void onDestroy() {
        BusHelper.unregister(this);
        super.onDestroy();
    }

    /**
     * Any SITE_INSIGHT result counts, including the SKIPPED one from this fragment's own skip
     * buttons, as long as page 2 is showing. Unregistering first keeps this subscriber from
     * receiving its own COMPLETED result, which is also of type SITE_INSIGHT.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(final TutorialResult result) {
        if (isAdded() &&
                result.getType() == TutorialType.SITE_INSIGHT &&
                page2.getVisibility() == View.VISIBLE) {
            BusHelper.unregister(SiteInsightTutorialFragment.this);
            BusHelper.post(TutorialResult.of(TutorialType.SITE_INSIGHT, TutorialStatus.COMPLETED));
        }
    }

    // Debug logging hook; does nothing.
    static void logEvent(final String message) {
    }
}
