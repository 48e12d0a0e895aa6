/*
 * Shows a loading indicator over a parent view group while danger-zone points are fetched. The
 * constructor inflates the layout once, starts its progress ring, and builds a LayoutTransition
 * that fades alpha from 0 to 1 on appearing and from 1 to 0 on disappearing, each over 200 ms.
 * show() and hide() install that transition on the parent and add or remove the root. The visible
 * flag makes repeated calls do nothing.
 */
package com.prinevia.zips.ui.dangerzone;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import androidx.appcompat.app.AppCompatActivity;

import com.prinevia.zips.ui.util.ProgressRingAnimator;

import gov.nyc.zips.R;

class DangerZoneLoadingOverlay {

    private LayoutTransition transition;
    private View root;
    private ViewGroup parent;

    DangerZoneLoadingOverlay(AppCompatActivity context, ViewGroup parent) {
        this.parent = parent;
        root = LayoutInflater.from(context).inflate(R.layout.dangerzone_loading,null);
        ProgressRingAnimator progressRingAnimator = new ProgressRingAnimator(root,
                context.getResources().getInteger(R.integer.dangerZoneSpinnerWidth),
                R.id.splash_outline, R.color.loading_ring_bg_outline_color,
                R.color.loading_ring_bg_color, R.id.splash_progress,
                R.color.loading_ring_fg_outline_color, R.color.loading_ring_fg_color);

        // The ring is started here at construction, not in show(), so it is already running before
        // the overlay is first added.
        progressRingAnimator.start((long)3600);

        transition = new LayoutTransition();
        ValueAnimator appearingAnim = ObjectAnimator.ofFloat(root, "alpha", 0, 1);
        appearingAnim.setInterpolator(new DecelerateInterpolator());
        appearingAnim.setDuration(200);
        ValueAnimator disappearingAnim = ObjectAnimator.ofFloat(root, "alpha", 1, 0);
        disappearingAnim.setInterpolator(new AccelerateInterpolator());
        disappearingAnim.setDuration(200);
        // animators for the overlay being added and removed
        transition.setAnimator(LayoutTransition.DISAPPEARING,disappearingAnim);
        transition.setAnimator(LayoutTransition.APPEARING,appearingAnim);
        transition.setDuration(200);
    }

    /**
     * Setting the transition before removeView makes the parent fade root out; with visible
     * already false, a second call does nothing.
     */
    void hide() {
        if (visible) {
            visible = false;
            parent.setLayoutTransition(transition);
            parent.removeView(root);
        }
    }

    /**
     * Although it is declared after hide(), this is an instance field, so it is false before any
     * call.
     */
    private boolean visible = false;

    public void show() {
        if (!visible) {
            visible = true;
            parent.setLayoutTransition(transition);
            parent.addView(root);
        }
    }
}
