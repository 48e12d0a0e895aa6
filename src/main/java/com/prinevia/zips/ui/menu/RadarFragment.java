/*
 * Draws the active network threats as flipping points on a rotating radar, and shows one threat's
 * name and summary in a detail panel. Threat events arrive from the bus on the main thread.
 * Connectivity events replay the last sticky threat event. refreshRadar either clears everything
 * when there is no mobile connection, or lets updateRadar rebuild one RadarPoint per active
 * threat. Each RadarPoint takes its angle and distance from the threat's attack time and severity,
 * and adds two icons to the points holder. The endless sweep started in onCreateView passes its
 * progress to every point so each pulses once per turn; onDestroyView cancels the sweep and the
 * flips.
 */
package com.prinevia.zips.ui.menu;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinevia.zdetection.api.v1.Threat;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.threats.NetworkThreatClassification;
import com.prinevia.zips.base.BaseTopBarFragment;
import com.prinevia.zips.bus.BusHelper;
import com.prinevia.zips.bus.events.ConnectivityEvent;
import com.prinevia.zips.bus.events.ThreatEvent;
import com.prinevia.zips.ui.util.DisplayStrings;
import com.prinevia.zips.ui.util.ExpandableTextView;
import com.prinevia.zips.ui.util.NetworkStatus;

import gov.nyc.zips.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shows network security information.
 */
public class RadarFragment extends BaseTopBarFragment {
    /**
     * Parent of every point's two icons; its width and height set where points are placed, and its
     * child count decides whether the detail panel is shown.
     */
    private FrameLayout radarPointsHolder;
    private View radarSpinning;
    private View detailContainer;
    private ExpandableTextView detailText;
    private TextView detailTitle;
    /**
     * Points now on screen; the sweep's update and repeat listeners walk this list on every frame,
     * so it is only changed on the main thread.
     */
    private List<RadarPoint> radarPoints= new ArrayList<>();
    /**
     * Kept so onDestroyView can cancel the infinitely repeating rotation.
     */
    private ObjectAnimator sweep;

    /**
     * Last two decimal digits of the attack time scaled into [0, 1) for a non-negative time, e.g.
     * 1234 gives 34 / 100 = 0.34.
     */
    private static float getHundredthFraction(final Threat threat) {
        return (threat.getAttackTime() % 100) / 100f;
    }

    /**
     * Last three decimal digits of the attack time scaled into [0, 1) for a non-negative time,
     * e.g. 1234 gives 234 / 1000 = 0.234.
     */
    private static float getThousandthFraction(final Threat threat) {
        return (threat.getAttackTime() % 1000) / 1000f;
    }

    // Debug logging hook; does nothing.
    static void log(final String message, final Object[] args) {
    }

    /**
     * attachToView reads the holder's width and height, which are zero until it has been laid out,
     * so the rebuild is posted to the holder's queue instead of run inline.
     */
    private void updateRadar(final ThreatEvent event) {
        radarPointsHolder.post(new Runnable() {
            @Override
            public void run() {
                final NetworkThreatClassification classification = event.getThreatState().getNetworkClassification();
                // Copied so that the first entry used for the detail panel is the same threat that
                // was drawn first.
                List<Threat> threats = new ArrayList<>(classification.getActiveThreats());
                log("radarThreats: " + threats.size(), new Object[0]);

                // Remove previous items.
                for (final RadarPoint radarPoint : radarPoints) {
                    // Flips repeat forever, so they are cancelled before their views are removed.
                    radarPoint.cancelFlips();
                    radarPointsHolder.removeView(radarPoint.primaryIcon);
                    radarPointsHolder.removeView(radarPoint.secondaryIcon);
                }
                // Emptied so the sweep listeners stop pulsing points whose icons are gone.
                radarPoints.clear();

                // Add current ones.
                for (Threat threat : threats) {
                    final RadarPoint radarPoint = new RadarPoint(threat);
                    radarPoints.add(radarPoint);
                    radarPoint.attachToView(radarPointsHolder);
                }

                // When points were added, the first threat's details are shown; when there are
                // none, the panel is hidden.
                if (radarPointsHolder.getChildCount() > 0) {
                    showThreatDetail(threats.get(0));
                } else {
                    hideActionContainer();
                }
            }
        });
    }

    /**
     * Without a mobile connection the radar is cleared at once, not posted, and the event's
     * threats are not read. Otherwise the posted rebuild runs.
     */
    private void refreshRadar(final ThreatEvent event) {
        if (!NetworkStatus.isMobileConnected()) {
            hideActionContainer();
            for (final RadarPoint radarPoint : radarPoints) {
                radarPoint.cancelFlips();
            }
            // A new list is assigned instead of clearing the old one; the sweep listeners read the
            // field on each frame, so they pick up the empty list.
            radarPoints = new ArrayList<>();
            radarPointsHolder.removeAllViews();
        } else {
            updateRadar(event);
        }
    }

    /**
     * Makes the panel visible and fills it with the threat's capitalized name and its summary
     * text.
     */
    private void showThreatDetail(final Threat threat) {
        detailContainer.setVisibility(View.VISIBLE);
        detailTitle.setText(DisplayStrings.capitalizeWords(threat.getHumanThreatName()));
        detailText.setText(threat.getHumanThreatSummary().toString());
    }

    /**
     * INVISIBLE keeps the panel's layout space, unlike the GONE set in onCreateView.
     */
    private void hideActionContainer() {
        detailContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Starts the radar sweep: radarSpinning turns from 0 to 360 degrees every 5000 ms, forever, at
     * constant speed, and the same animator drives every point's pulse.
     */
    private void showActionContainer() {
        ObjectAnimator rotation = ObjectAnimator.ofFloat(radarSpinning, "rotation", 0f, 360f);
        rotation.setDuration(5000);
        rotation.setRepeatCount(ValueAnimator.INFINITE);
        rotation.setInterpolator(new LinearInterpolator());
        rotation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                // With the linear interpolator the fraction tracks time in the turn, e.g. 2500 ms
                // in gives 0.5, so a point whose phase is below 0.5 has already pulsed.
                final float progress = animation.getAnimatedFraction();
                for (final RadarPoint radarPoint : radarPoints) {
                    radarPoint.updateProgress(progress);
                }
            }
        });
        rotation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(final Animator animation) {
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
            }

            @Override
            public void onAnimationCancel(final Animator animation) {
            }

            // Re-arms every point at each new turn so each pulses once per revolution.
            @Override
            public void onAnimationRepeat(final Animator animation) {
                for (final RadarPoint radarPoint : radarPoints) {
                    radarPoint.reset();
                }
            }
        });
        rotation.start();
        sweep = rotation;
    }

    @Override
    public CharSequence getTitle(final Context context) {
        return context.getString(R.string.network_monitor);
    }

    /**
     * The sweep starts here before any threat has arrived. The detail panel starts GONE until a
     * threat is shown.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.radar, container, false);
        radarPointsHolder = (FrameLayout) view.findViewById(R.id.radar_points_holder);

        radarSpinning = view.findViewById(R.id.radar_spinning);
        radarSpinning.setDrawingCacheEnabled(true);
        showActionContainer();

        detailContainer = view.findViewById(R.id.radar_detail_container);

        detailText = (ExpandableTextView) view.findViewById(R.id.radar_detail_text);
        detailText.setLineLimits(10, 20);
        detailText.setMinimizedIndicator(view.findViewById(R.id.more_indicator));
        detailText.setOnExpandViewClick(view.findViewById(R.id.radar_detail_container));

        detailTitle = (TextView) view.findViewById(R.id.radar_detail_title_text);
        detailContainer.setVisibility(View.GONE);
        return view;
    }

    /**
     * Handles threat change events.
     *
     * @param event the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(final ThreatEvent event) {
        String message = "onEvent:" + event.toString();
        // The subscription is sticky, so registering in onResume delivers the latest threat event
        // at once and the radar is redrawn on each resume.
        refreshRadar(event);
    }

    /**
     * Connectivity changes refresh the radar from the sticky threat event.
     *
     * @param event the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(final ConnectivityEvent event) {
        String message = "onEvent:" + event.toString();
        ThreatEvent sticky = BusHelper.getSticky(ThreatEvent.class);
        // The connectivity change itself carries no threats. Replaying the stored threat event
        // lets refreshRadar clear or rebuild according to the new connection state.
        refreshRadar(sticky);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Events are received only between onResume and onPause; the sticky threat event brings
        // the radar up to date on the next resume.
        BusHelper.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        BusHelper.register(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        // The sweep is recreated in each onCreateView, so the old one is cancelled here, together
        // with every point's flips, before the views go away.
        if (sweep != null) {
            sweep.cancel();
            sweep = null;
        }
        for (final RadarPoint radarPoint : radarPoints) {
            radarPoint.cancelFlips();
        }
        super.onDestroyView();
    }

    /**
     * One threat's marker: two overlaid icons at the same spot, each flipping on a different axis,
     * which pulse as the sweep passes and show the threat's details when tapped.
     */
    private class RadarPoint implements View.OnClickListener {
        private Threat threat;
        private ImageView primaryIcon;
        private ImageView secondaryIcon;
        /**
         * True once the point has pulsed in the current sweep turn; cleared by reset at each
         * repeat.
         */
        private boolean pulsed;
        /**
         * Lies in [0.5, 1). It sets both the point's angle on the radar and the sweep fraction at
         * which it pulses.
         */
        private float phase;
        /**
         * Distance from the centre as a fraction of the radar's radius.
         */
        private float radiusFactor;
        private ObjectAnimator pan1;
        private ObjectAnimator pan2;

        RadarPoint(final Threat threat) {
            this.threat = threat;
            // 0.5 plus half the thousandth fraction, e.g. attack time 1234 gives 0.5 + 0.234 / 2 =
            // 0.617.
            phase = (0.5f + getThousandthFraction(threat) / 2);
            // Critical threats land in [0.3, 0.5) of the radius and all others in [0.6, 0.8). E.g.
            // a non-critical threat at time 1234 gives 0.2 * 0.34 + 0.6 = 0.668.
            radiusFactor = 0.2f * (getHundredthFraction(threat));
            radiusFactor += (threat.getThreatSeverity() == ThreatSeverity.CRITICAL ?  0.3 : 0.6);
            pulsed = false;
        }

        /**
         * Grows both icons to 3.5 times their size and steps them back down to normal, all four
         * scale animations running together over 250 ms.
         */
        private void playPulse() {
            ObjectAnimator pax = ObjectAnimator.ofFloat(primaryIcon, "scaleX", 1f, 3.5f, 2.5f, 1.5f, 1f);
            ObjectAnimator pay = ObjectAnimator.ofFloat(primaryIcon, "scaleY", 1f, 3.5f, 2.5f, 1.5f, 1f);
            ObjectAnimator sax = ObjectAnimator.ofFloat(secondaryIcon, "scaleX", 1f, 3.5f, 2.5f, 1.5f, 1f);
            ObjectAnimator say = ObjectAnimator.ofFloat(secondaryIcon, "scaleY", 1f, 3.5f, 2.5f, 1.5f, 1f);

            AnimatorSet pulse = new AnimatorSet();
            pulse.setDuration(250);
            pulse.play(pax).with(pay).with(sax).with(say);
            pulse.start();
        }

        void reset() {
            pulsed = false;
        }

        /**
         * Flips only exist after attachToView, hence the null checks.
         */
        void cancelFlips() {
            if (pan1 != null) {
                pan1.cancel();
            }
            if (pan2 != null) {
                pan2.cancel();
            }
        }

        /**
         * Fires at most once per turn, on the first frame whose progress exceeds the phase. E.g.
         * phase 0.617 pulses about 3085 ms into a 5000 ms turn.
         */
        void updateProgress(final float progress) {
            if (pulsed) {
                return;
            }
            if (progress > phase) {
                playPulse();
                pulsed = true;
            }
        }

        /**
         * Icon choice: CRITICAL gets the critical node, IMPORTANT gets the low node, and every
         * other severity gets the site node.
         */
        void attachToView(final FrameLayout parent) {
            log("attachToView: " + threat.getThreatSeverity(), new Object[0]);
            primaryIcon = new ImageView(parent.getContext());
            primaryIcon.setScaleType(ImageView.ScaleType.CENTER);
            secondaryIcon = new ImageView(parent.getContext());
            secondaryIcon.setScaleType(ImageView.ScaleType.CENTER);
            if (threat.getThreatSeverity() == ThreatSeverity.CRITICAL) {
                primaryIcon.setImageResource(R.drawable.asset_node_critical);
                secondaryIcon.setImageResource(R.drawable.asset_node_critical);
            } else if (threat.getThreatSeverity() == ThreatSeverity.IMPORTANT) {
                primaryIcon.setImageResource(R.drawable.asset_node_low);
                secondaryIcon.setImageResource(R.drawable.asset_node_low);
            } else {
                primaryIcon.setImageResource(R.drawable.asset_node_site);
                secondaryIcon.setImageResource(R.drawable.asset_node_site);
            }
            primaryIcon.setOnClickListener(this);
            secondaryIcon.setOnClickListener(this);

            // Polar placement around the holder's centre, using the smaller side as diameter.
            // Since the angle 2π·phase is in [π, 2π), the sine is never positive, so points sit in
            // the upper half of the screen.
            float radarWidth = parent.getWidth();
            float radarHeight = parent.getHeight();
            float radarDiameter = radarWidth > radarHeight ? radarHeight : radarWidth;
            double angle = 2 * Math.PI * phase;
            double xCoordinate = radarWidth / 2.0 + Math.cos(angle) * radarDiameter / 2.0 * radiusFactor;
            double yCoordinate = radarHeight / 2.0 + Math.sin(angle) * radarDiameter / 2.0 * radiusFactor;

            // A fixed 200-pixel box whose margins are moved back by half its size so the box is
            // centred on the point. E.g. holder 1000x800, phase 0.75, radius factor 0.5 gives
            // centre (500, 200) and margins left 400, top 100.
            int iconSize = 200;
            int offset = iconSize / 2;
            FrameLayout.LayoutParams startPoint = new FrameLayout.LayoutParams(iconSize, iconSize);
            startPoint.topMargin = (int) yCoordinate - offset;
            startPoint.leftMargin = (int) xCoordinate - offset;

            // Both icons share one set of layout params, so they sit exactly on top of each other.
            parent.addView(primaryIcon, startPoint);
            parent.addView(secondaryIcon, startPoint);

            // The primary icon spins about the X axis and the secondary about the Y axis, starting
            // a quarter turn back, both every 1800 ms for as long as the point lives.
            pan1 = ObjectAnimator.ofFloat(primaryIcon, "rotationX",  0f, 360f);
            pan1.setDuration(1800);
            pan1.setRepeatCount(ValueAnimator.INFINITE);
            pan1.setInterpolator(new LinearInterpolator());
            pan1.start();

            pan2 = ObjectAnimator.ofFloat(secondaryIcon, "rotationY",  -90f, 270f);
            pan2.setDuration(1800);
            pan2.setRepeatCount(ValueAnimator.INFINITE);
            pan2.setInterpolator(new LinearInterpolator());
            pan2.start();
        }

        /**
         * Either icon shows this point's threat in the detail panel.
         */
        @Override
        public void onClick(final View view) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    showThreatDetail(threat);
                }
            });
        }
    }
}
