/*
 * Runs the three-page tutorial of the AFW_PERSONAL kind inside one fragment. All three forward
 * buttons share one listener, which works out the current step from which page is visible: page 1
 * cross-fades to page 2, page 2 to page 3, and from page 3 the listener posts a COMPLETED result
 * on the bus. The skip buttons on pages 1 and 2 post SKIPPED instead. The hosting activity reacts
 * to these results, and the fragment moves no further by itself.
 */
package com.prinevia.zips.ui.tutorial;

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

/**
 * Shows the AFW tutorial pages.
 */
public class AfwTutorialFragment extends Fragment {
    private View page1;
    private View page2;
    private View page3;

    /**
     * Puts the app name into each page's message through a format argument. It needs the three
     * pages, so onCreateView calls it after looking them up.
     */
    private void setTexts() {
        final String name = getString(R.string.app_name);
        ((TextView) page1.findViewById(R.id.afw_tutorial_intro)).
                setText(getString(R.string.afw_tutorial_intro, name));
        ((TextView) page2.findViewById(R.id.afw_tutorial_download)).
                setText(getString(R.string.afw_tutorial_download, name));
        ((TextView) page3.findViewById(R.id.afw_tutorial_google_play)).
                setText(getString(R.string.afw_tutorial_google_play, name));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.afw_tutorial, container, false);
        page1 = view.findViewById(R.id.afw_page1);
        page2 = view.findViewById(R.id.afw_page2);
        page3 = view.findViewById(R.id.afw_page3);

        // Only the first two pages get a skip button; page 3 ends only through got_it.
        page1.findViewById(R.id.skip_afw).setOnClickListener(skipClickListener);
        page2.findViewById(R.id.skip_afw).setOnClickListener(skipClickListener);
        page1.findViewById(R.id.next).setOnClickListener(nextClickListener);
        page2.findViewById(R.id.show_me).setOnClickListener(nextClickListener);
        page3.findViewById(R.id.got_it).setOnClickListener(nextClickListener);

        setTexts();
        return view;
    }

    /**
     * Checks page 1 first, then page 2. When neither is visible, page 3 is showing and the
     * tutorial is reported as completed.
     */
    private final View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            logEvent("onClick");
            if (page1.getVisibility() == View.VISIBLE) {
                ViewAnimations.crossFade(page2, page1);
            } else if (page2.getVisibility() == View.VISIBLE) {
                ViewAnimations.crossFade(page3, page2);
            } else {
                BusHelper.post(TutorialResult.of(TutorialType.AFW_PERSONAL, TutorialStatus.COMPLETED));
            }
        }
    };

    private final View.OnClickListener skipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            BusHelper.post(TutorialResult.of(TutorialType.AFW_PERSONAL, TutorialStatus.SKIPPED));
        }
    };

    // Debug logging hook; does nothing.
    static void logEvent(final String message) {
    }
}
