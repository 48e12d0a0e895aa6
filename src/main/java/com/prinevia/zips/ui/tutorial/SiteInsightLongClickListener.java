/*
 * A long press on the try-now message fades in the share dialog and its pane on page 2 over 100
 * ms, and makes the dialog clickable. It also holds the toast shared with
 * ShareDialogClickListener.
 */
package com.prinevia.zips.ui.tutorial;

import android.view.View;
import android.widget.Toast;

import com.prinevia.zips.ui.util.ViewAnimations;

import gov.nyc.zips.R;

class SiteInsightLongClickListener implements View.OnLongClickListener {
    Toast toast = null;
    final SiteInsightTutorialFragment fragment;

    SiteInsightLongClickListener(final SiteInsightTutorialFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onLongClick(final View v) {
        SiteInsightTutorialFragment.logEvent("onLongClick");
        ViewAnimations.fadeIn(fragment.page2.findViewById(R.id.site_insight_tutorial_share_dialog), 100);
        ViewAnimations.fadeIn(fragment.page2.findViewById(R.id.site_insight_tutorial_pane), 100);
        fragment.page2.findViewById(R.id.site_insight_tutorial_share_dialog).setOnClickListener(new ShareDialogClickListener(this));
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }
}
