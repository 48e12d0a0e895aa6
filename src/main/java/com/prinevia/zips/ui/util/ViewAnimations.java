/*
 * Static helpers that show and hide views by animating alpha and then setting visibility, plus
 * small view utilities. crossFade drives each view's shared ViewPropertyAnimator. fadeIn and
 * fadeOut each create a new ObjectAnimator and also post a delayed visibility change as a
 * fallback. After an animated fade-out the view is GONE with alpha left at 0, so a later fade-in
 * starts from transparent.
 */
package com.prinevia.zips.ui.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.prinevia.zips.ZipsApp;

public class ViewAnimations {
    /**
     * Milliseconds, used by crossFade and by the shorter fadeIn and fadeOut overloads.
     */
    private static final long ANIMATION_FADE_DURATION = 150;

    /**
     * Either argument may be null. The fade-in view animates only if it is not VISIBLE and the
     * fade-out view only if it is VISIBLE, so repeating a call with the same pair restarts neither
     * animation.
     */
    public static void crossFade(final View fadeinView, final View fadeOutView) {
        if (null != fadeinView) {
            // we only fade in if not already visible
            if (fadeinView.getVisibility() != View.VISIBLE) {
                Animator.AnimatorListener animateListener = null;

                // Set the focus back to the now-visible view.
                if (ZipsApp.getInstance().isAccessibilityEnabled()) {
                    // The view is made focusable once fully shown only when accessibility is on.
                    animateListener = new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            fadeinView.setFocusable(true);
                            fadeinView.setFocusableInTouchMode(true);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    };
                }

                // Alpha is reset to 0 before showing, so the view does not appear at its old alpha
                // for a frame.
                fadeinView.setAlpha(0f);
                fadeinView.setVisibility(View.VISIBLE);
                // The listener is passed even when null because a view keeps a single
                // ViewPropertyAnimator. Setting null clears a listener left by an earlier
                // animation, such as the one that hides the view at the end of a fade-out.
                fadeinView.animate().alpha(1f).setDuration(ANIMATION_FADE_DURATION).setListener(animateListener);
            }
        }
        if (null != fadeOutView && fadeOutView.getVisibility() == View.VISIBLE) {
            fadeOutView.animate().alpha(0f).setDuration(ANIMATION_FADE_DURATION).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // GONE rather than INVISIBLE, so the view gives up its layout space; alpha
                    // stays 0 until it is shown again.
                    fadeOutView.setVisibility(View.GONE);
                }
            });
        }
    }

    public static void fadeIn(final View view) {
        fadeIn(view, ANIMATION_FADE_DURATION);
    }

    public static void fadeIn(final View view, long duration) {
        fadeIn(view, duration, 0);
    }

    /**
     * Acts only on INVISIBLE or GONE views and animates from the current alpha, so a view hidden
     * with alpha still at 1 reappears without a visible fade. A duration of zero or less becomes 1
     * ms, and a delay of zero or less is ignored.
     */
    public static void fadeIn(final View view, final long duration, final long startDelay) {
        if (view.getVisibility() == View.INVISIBLE || view.getVisibility() == View.GONE) {
            final ObjectAnimator theAlpha = ObjectAnimator.ofFloat(view, View.ALPHA, view.getAlpha(), 1f);
            theAlpha.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    view.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });

            if (duration>0) {
                theAlpha.setDuration(duration);
            }
            else {
                theAlpha.setDuration(1);
            }

            if(startDelay>0) {
                theAlpha.setStartDelay(startDelay);
            }
            theAlpha.setInterpolator(new LinearInterpolator());
            // Example for the fallback below: duration 150 with delay 200 posts the VISIBLE call
            // at 360 ms. With duration 0 the animator runs for 1 ms, but the fallback waits delay
            // + 10.
            theAlpha.start();

            // Make sure the view ends up VISIBLE shortly after the start delay and expected duration.
            view.postDelayed(() -> view.setVisibility(View.VISIBLE), Math.max(startDelay, 0) + duration + 10);
        }
    }

    public static void fadeOut(View v) {
        fadeOut(v, ANIMATION_FADE_DURATION);
    }

    /**
     * Acts only on VISIBLE views. With a positive duration the view ends GONE through the end or
     * cancel callback, or through the fallback posted at duration + 10 ms (160 ms for 150). A zero
     * or negative duration hides it at once and leaves alpha unchanged.
     */
    public static void fadeOut(final View view, long duration) {
        if (view.getVisibility() == View.VISIBLE) {
            if (duration>0) {
                final ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, view.getAlpha(), 0f);
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        view.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                animator.setDuration(duration);
                animator.start();
                // Make sure the view ends up GONE shortly after the expected duration.
                view.postDelayed(() -> view.setVisibility(View.GONE), duration + 10);

            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns the entry name of the view's id, or the id as decimal text when it has no resource
     * entry, e.g. "-1" for a view without an id.
     */
    public static String getResourceName(View view) {
        try {
            return view.getContext().getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return String.valueOf(view.getId());
        }
    }

    /**
     * Pair with restoreEnabled, which sets alpha back to 1 whatever alpha the view had before
     * dimming.
     */
    public static void dimAndDisable(View v) {
        v.setAlpha(0.5f);
        v.setEnabled(false);
    }

    public static void restoreEnabled(View v) {
        v.setAlpha(1f);
        v.setEnabled(true);
    }
}
