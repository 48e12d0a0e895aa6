/*
 * Shows a scan-progress strip in the dashboard's pinned menu that slides out once per cycle,
 * swapping the label for a message filled with the formatted scan total, then restoring the label
 * and hiding the strip. The start and end times are static, so every instance shares one cycle.
 * setAnimating starts the slide only while the start time is zero, and the listener records the
 * end time when the slide finishes. isAnimationDone reports that both times are set, and
 * resetAnimationTimes zeroes them so the next setAnimating(true) plays the slide again.
 */
package com.prinevia.zips.ui.dashboard;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zlog.ZLog;

import gov.nyc.zips.R;

/**
 * Manages items and their animation for activity monitor on first page of dashboard
 *
 */
class ActivityMonitorItem {

    private RelativeLayout scanContainer;
    private RelativeLayout scanProgress;
    private TextView label;

    /**
     * slideOutEndAnim runs on the progress view and its listener drives the label and hiding;
     * slideOutBottomAnim is only attached to the container as it is hidden.
     */
    private Animation slideOutEndAnim;
    private Animation slideOutBottomAnim;

    /**
     * Static, so shared by every instance and kept when the fragment builds a new item; zero means
     * the step has not happened yet.
     */
    private static long animateStartTime;
    private static long animateEndTime;

    ActivityMonitorItem(final View root) {
        root.findViewById(R.id.activity_monitor_item);
        label = root.findViewById(R.id.activity_monitor_label);
        scanContainer = root.findViewById(R.id.activity_monitor_scan_container);
        scanProgress = root.findViewById(R.id.activity_monitor_scanprogress);

        slideOutBottomAnim = AnimationUtils.loadAnimation(root.getContext(), R.anim.z_slide_out_bottom);
        slideOutEndAnim = AnimationUtils.loadAnimation(root.getContext(), R.anim.z_slide_out_end);
        // Overrides the resource's duration so the slide, and the swapped label, last 4 seconds.
        slideOutEndAnim.setDuration(4000);
    }

    /**
     * Logging for debugging
     * @param msg the message
     */
    private void logMessage(final String msg) {
        ZLog.i("ActivityMonitorItem: " + msg);
    }

    /**
     * Attached to slideOutEndAnim in setAnimating; the identity checks mean only that animation
     * changes the label.
     */
    private final Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(final Animation animation) {
            logMessage("onAnimationStart: " + animation);
            if (animation == slideOutEndAnim) {
                label.setText(String.format(scanProgress.getResources().
                        getString(R.string.activity_x_checks_last_week), ZipsStatistics.formatLong(ZipsStatistics.getScanTotal())));
            }
        }

        @Override
        public void onAnimationRepeat(final Animation animation) {
        }

        @Override
        public void onAnimationEnd(final Animation animation) {
            logMessage("onAnimationEnd: " + animation);
            if (animation == slideOutEndAnim) {
                // Setting the end time makes isAnimationDone true, after which the dashboard hides
                // the strip instead of replaying it.
                animateEndTime = System.currentTimeMillis();
                label.setText(R.string.activity_monitor);
                scanContainer.setAnimation(slideOutBottomAnim);
                scanContainer.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Three cases: animate with start time zero starts the slide; animate with a start but no end
     * leaves the running slide alone; anything else hides the strip. Example: after a finished
     * cycle both times are set, so setAnimating(true) hides the container until
     * resetAnimationTimes runs.
     */
    public void setAnimating(final boolean animate) {

        if (animate && animateStartTime == 0) {
            // currently animating in
            animateStartTime = System.currentTimeMillis();
            scanContainer.setVisibility(View.VISIBLE);
            slideOutEndAnim.setAnimationListener(animationListener);
            scanProgress.startAnimation(slideOutEndAnim);
        } else if (animate && animateEndTime <= 0) {
            //  no animation, currently animated in
        } else {
            // no animation, currently animate out
            scanContainer.setVisibility(View.GONE);
        }
    }

    boolean isAnimationDone() {
        return animateStartTime > 0 && animateEndTime > 0;
    }

    void resetAnimationTimes() {
        animateStartTime = 0;
        animateEndTime = 0;
    }
}
