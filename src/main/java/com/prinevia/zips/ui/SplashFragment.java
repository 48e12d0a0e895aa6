/*
 * Shows the loading screen: it starts the progress ring or a spinning icon, whichever the layout
 * provides, and shows a status message. setMessage keeps a message that arrives while the fragment
 * is detached and shows it on resume. When accessibility is off, a hidden gesture on the spinner
 * is enabled: a press held for three seconds cancels the login attempt, and five presses open the
 * debug log in debug builds.
 */
package com.prinevia.zips.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.base.BaseTopBarFragment;
import com.prinevia.zips.ui.util.AppUtils;
import com.prinevia.zips.ui.util.ProgressRingAnimator;

import gov.nyc.zips.R;

import java.util.concurrent.TimeUnit;

/**
 * The Splash Fragment shows the spinner animation and a status message while the app is loading.
 */
public class SplashFragment extends BaseTopBarFragment {

    /**
     * Holds a message waiting for onResume; it goes back to "" once a message has been shown.
     */
    private String mMessage = "";

    @Override
    public CharSequence getTitle(Context context) {
        return null;
    }

    @Override
    public boolean showsTopBar() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.splash, container, false);

        View spinnerContainer = view.findViewById(R.id.spinner_container);

        // The touch gesture is set up only when accessibility is off, so accessibility users never
        // get the hidden cancel or debug actions.
        if (!ZipsApp.getInstance().isAccessibilityEnabled()) {
            spinnerContainer.setClickable(true);
            spinnerContainer.setOnTouchListener(cancelTouchListener);
        }

        // The ring is used when the layout has splash_outline, otherwise the rotating icon if
        // present; a layout with neither shows no animation.
        if (hasSplashOutline(view)) {
            new ProgressRingAnimator(view, getResources().getInteger(R.integer.splashSpinnerWidth),
                    R.id.splash_outline,
                    R.color.loading_ring_bg_outline_color, R.color.loading_ring_bg_color,
                    R.id.splash_progress,
                    R.color.loading_ring_fg_outline_color, R.color.loading_ring_fg_color).start(
                    3600L);
        } else if (hasLoadingIcon(view)) {
            ImageView iv = view.findViewById(R.id.loading_icon);
            // The icon turns a full circle about its own centre every 1500 ms, at a constant
            // speed, without end.
            RotateAnimation ra = new RotateAnimation(
                    0.0f,
                    360f,
                    Animation.RELATIVE_TO_SELF,
                    0.5f,
                    Animation.RELATIVE_TO_SELF,
                    0.5f
            );
            ra.setDuration(1500);
            ra.setInterpolator(new LinearInterpolator());
            ra.setRepeatCount(Animation.INFINITE);
            ra.setRepeatMode(Animation.RESTART);
            iv.startAnimation(ra);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setMessage(mMessage);
    }

    /**
     * When attached, shows the message, or the "activating" text for null or empty, then stores ""
     * as pending. When detached, stores the message so onResume shows it later.
     */
    public void setMessage(String message) {
        Activity activity = getActivity();
        if (activity != null) {
            TextView messageView = activity.findViewById(R.id.splash_message);

            if (TextUtils.isEmpty(message)) {
                messageView.setText(R.string.activating);
            } else {
                messageView.setText(message);
            }

            message = "";
        }

        mMessage = message;
    }

    private boolean hasSplashOutline(View view) {
        return view.findViewById(R.id.splash_outline) != null;
    }

    private boolean hasLoadingIcon(View view) {
        return view.findViewById(R.id.loading_icon) != null;
    }

    /**
     * Each press schedules a login cancel three seconds later. A release before three seconds
     * removes it. Every fifth press resets the count, drops any pending cancel, and in debug
     * builds opens the debug log. Returning false leaves the event to the view's own handling.
     */
    private final View.OnTouchListener cancelTouchListener = new View.OnTouchListener() {
        int tapCount = 0;
        final long cancelDelay = TimeUnit.SECONDS.toMillis(3);

        final Runnable cancelRunnable = () -> {
            ZDetectionInternal.cancelLoginAttempt(getContext());
        };

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (++tapCount >= 5) {
                    tapCount = 0;
                    v.removeCallbacks(cancelRunnable);

                    if (AppUtils.isDebugBuild()) {
                        DebugLogActivity.start(v.getContext());
                    }

                } else {
                    v.postDelayed(cancelRunnable, cancelDelay);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Press length in ms; a release at 3200 ms leaves the cancel in place, since it
                // was due at 3000 ms.
                long duration = event.getEventTime() - event.getDownTime();

                //remove the cancel request if the touch duration is not enough
                if (duration < cancelDelay) {
                    v.removeCallbacks(cancelRunnable);
                }
            }

            return false;
        }
    };
}
