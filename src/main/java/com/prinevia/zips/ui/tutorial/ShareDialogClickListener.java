/*
 * Handles taps on the share dialog of the site-insight tutorial, reaching the fragment and the
 * toast through the long-click listener that created it. A tap on the share link moves page 1 on
 * to page 2. Any other view shows the step-two message as a short toast.
 */
package com.prinevia.zips.ui.tutorial;

import android.view.View;
import android.widget.Toast;

import com.prinevia.zips.ui.util.ViewAnimations;

import gov.nyc.zips.R;

class ShareDialogClickListener implements View.OnClickListener {
    final SiteInsightLongClickListener longClickListener;

    ShareDialogClickListener(final SiteInsightLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.share_link) {
            if (longClickListener.fragment.page1.getVisibility() == View.VISIBLE) {
                ViewAnimations.crossFade(longClickListener.fragment.page2, longClickListener.fragment.page1);
            }
        } else {
            // Cancelling the previous toast first keeps repeated taps from queueing up messages.
            if (longClickListener.toast != null) {
                longClickListener.toast.cancel();
            }
            longClickListener.toast = Toast.makeText(longClickListener.fragment.getActivity(), R.string.afw_step_two_message, Toast.LENGTH_SHORT);
            longClickListener.toast.show();
        }
    }
}
