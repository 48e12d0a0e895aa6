/*
 * Manages a loading overlay that is inflated once and added to a caller-supplied container on
 * first use, and shows either a spinner or a tappable error message above a glass pane.
 * showSpinner and showError2 both call attachView first and then post their visibility changes to
 * the overlay's message queue, so the overlay's own VISIBLE change runs before the spinner/error
 * swap. hide posts GONE but leaves the view in the container. mLoading is updated at once by
 * attachView and hide, before the posted changes run.
 */
package com.prinevia.zips.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prinevia.zips.ui.util.ProgressRingAnimator;

import gov.nyc.zips.R;

public class LocatorLoadingView {
    private boolean mLoading = false;
    /**
     * Guards against adding mLoadingView to mContainer twice; it is never cleared, so after the
     * first attach the overlay is only toggled between VISIBLE and GONE.
     */
    private boolean mAttached = false;

    private ViewGroup mContainer;
    private View mLoadingView;

    private View mActivationSpinner;
    private View mActivationError;

    private ProgressRingAnimator mSpinner = null;

    public LocatorLoadingView(Activity activity, ViewGroup container) {
        mContainer = container;
        // Inflated without a parent, so the root's XML layout parameters are not applied here;
        // addView in attachView gives it the container's default parameters.
        mLoadingView = LayoutInflater.from(activity).inflate(R.layout.activation_locator_loading, null);
        mActivationSpinner = mLoadingView.findViewById(R.id.activation_spinner_container);
        mActivationError = mLoadingView.findViewById(R.id.activation_error_message);

        // The glass pane consumes touches from the start, so views under the overlay get no input
        // while it is visible.
        setGlassPaneInteractive(true);
    }

    private void attachView() {
        if (!mAttached) {
            mAttached = true;
            mContainer.addView(mLoadingView);
        }
        mLoadingView.post(new Runnable() {
            @Override
            public void run() {
                mLoadingView.setVisibility(View.VISIBLE);
            }
        });
        mLoading = true;
    }

    public void hide() {
        mLoadingView.post(new Runnable() {
            @Override
            public void run() {
                mLoadingView.setVisibility(View.GONE);
            }
        });
        mLoading = false;
    }

    public void setRetryListener(View.OnClickListener retryListener) {
        mActivationError.setOnClickListener(retryListener);
    }

    public void setGlassPaneInteractive(boolean interactive) {
        if (interactive) {
            mLoadingView.findViewById(R.id.loading_glass_pane).setOnClickListener(v -> {
            });
            mLoadingView.findViewById(R.id.loading_glass_pane).setOnTouchListener((v, event) -> true);
        } else {
            mLoadingView.findViewById(R.id.loading_glass_pane).setOnTouchListener(null);
            mLoadingView.findViewById(R.id.loading_glass_pane).setOnClickListener(null);
        }
    }

    public void showError2(String error) {
        String info = "showError(): " + error;

        attachView();
        mLoadingView.post(() -> {
            TextView text = (TextView) mActivationError.findViewById(R.id.error_text);
            text.setText(error);
            mActivationSpinner.setVisibility(View.GONE);
            mActivationError.setVisibility(View.VISIBLE);
        });
    }

    public boolean isLoading() {
        return mLoading;
    }

    public void showSpinner() {
        attachView();
        // The animator is built on the first call and reused; each later call only restarts it.
        if (mSpinner == null) {
            mSpinner = new ProgressRingAnimator(mLoadingView,
                    mLoadingView.getResources().getInteger(R.integer.dangerZoneSpinnerWidth),
                    R.id.splash_outline, R.color.loading_ring_bg_outline_color,
                    R.color.loading_ring_bg_color, R.id.splash_progress,
                    R.color.loading_ring_fg_outline_color, R.color.loading_ring_fg_color);
        }
        mSpinner.start(3600L);
        mLoadingView.post(new Runnable() {
            @Override
            public void run() {
                mActivationError.setVisibility(View.GONE);
                mActivationSpinner.setVisibility(View.VISIBLE);
            }
        });
    }
}
