/*
 * Shows a detail panel for one danger-zone point. The panel is inflated once and shown or hidden
 * by attaching it to a parent view group or detaching it. The constructor builds a
 * LayoutTransition that slides the root up from one screen height below to zero on appearing, and
 * back down on disappearing. show() and hide() install that transition on the parent before adding
 * or removing the root, and the shown flag makes repeated calls do nothing. setPoint() fills the
 * views from a point and is called before show(), so the panel opens with that point's data.
 * Touching the glass pane closes the panel, while touches on the detail view are consumed.
 */
package com.prinevia.zips.ui.dangerzone;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.prinevia.zdetection.api.v1.dangerzone.DangerZonePoint;

import gov.nyc.zips.R;

class DangerZoneDetailOverlay {
    /**
     * True from a show() until the next hide(); both methods check it, so root is added to the
     * parent at most once.
     */
    private boolean shown = false;
    private View glassPane;
    private LayoutTransition transition = new LayoutTransition();
    private View markerDetail;
    private View root;
    private ViewGroup parent;

    DangerZoneDetailOverlay(AppCompatActivity context, ViewGroup parent) {
        this.parent = parent;

        // Screen height, used as the slide distance for showing and hiding the overlay
        int screenHeight;
        // getSize is used from HONEYCOMB_MR2 on, and older releases fall back to
        // DisplayMetrics.heightPixels; both give the display height in pixels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            context.getWindowManager().getDefaultDisplay().getSize(size);
            screenHeight = size.y;
        } else {
            DisplayMetrics dm = new DisplayMetrics();
            context.getWindowManager().getDefaultDisplay().getMetrics(dm);
            screenHeight = dm.heightPixels;
        }

        // Start and end offsets are both the screen height, so the panel enters from and leaves to
        // just below the visible area, e.g. 1920 px on a 1080x1920 display.
        float translationYStart = screenHeight;
        float translationYEnd = screenHeight;
        // Inflated with a null parent, so the view stays detached until show() adds it and the XML
        // root's layout params are not applied.
        root = LayoutInflater.from(context).inflate(R.layout.dangerzone_point,null);
        glassPane = root.findViewById(R.id.dz_glass_pane);
        // Any touch on the glass pane closes the overlay, and returning true keeps the touch from
        // going on to the views beneath.
        glassPane.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                hide();
                return true;
            }
        });
        markerDetail = root.findViewById(R.id.dz_marker_detail);
        // Consuming the touch here keeps taps on the detail card from falling through to views
        // behind it.
        markerDetail.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                // consume touch event on detail view
                return true;
            }
        });
        transition = new LayoutTransition();
        // The glass pane is made invisible at the start of every transition and is made visible
        // again only when an APPEARING transition ends, so after a hide it stays invisible until
        // the next show finishes sliding in.
        transition.addTransitionListener(new LayoutTransition.TransitionListener() {
            @Override public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                glassPane.setVisibility(View.INVISIBLE);
            }
            @Override public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                // show the glass pane again once the overlay has appeared
                if (LayoutTransition.APPEARING == transitionType) {
                    glassPane.setVisibility(View.VISIBLE);
                }
            }
        });
        // Decelerates on entry and accelerates on exit, each over 200 ms; the transition's own
        // setDuration(200) gives its other animation types the same length.
        ValueAnimator appearingAnim = ObjectAnimator.ofFloat(root, "translationY", translationYStart, 0);
        appearingAnim.setInterpolator(new DecelerateInterpolator());
        appearingAnim.setDuration(200);
        ValueAnimator disappearingAnim = ObjectAnimator.ofFloat(root, "translationY", 0, translationYEnd);
        disappearingAnim.setInterpolator(new AccelerateInterpolator());
        disappearingAnim.setDuration(200);
        // animators for the overlay being added and removed
        transition.setAnimator(LayoutTransition.DISAPPEARING,disappearingAnim);
        transition.setAnimator(LayoutTransition.APPEARING,appearingAnim);
        transition.setDuration(200);

    }

    /**
     * Setting the transition again before removeView makes the parent run the DISAPPEARING
     * slide-down on root; once the flag is false, a second call does nothing.
     */
    void hide() {
        if (shown) {
            shown = false;
            parent.setLayoutTransition(transition);
            parent.removeView(root);
        }
    }

    /**
     * Overwrites the label, icon, colour, BSSID, encryption and coordinates for each point, and
     * switches between the safe and dangerous panels so only the one matching point.isDangerous()
     * is visible.
     */
    void setPoint(DangerZonePoint point) {
        ((TextView)root.findViewById(R.id.dz_label)).setText(point.getSsid());
        ((ImageView)root.findViewById(R.id.dz_label_icon)).setImageResource(point.isDangerous() ? R.drawable.ic_wifi_danger : R.drawable.ic_wifi_normal);
        ((TextView)root.findViewById(R.id.dz_label)).setTextColor(parent.getResources().getColor(point.isDangerous() ? R.color.danger_zone_warning_color : R.color.zips_green));
        // The full BSSID is shown only for open networks or ones in the scan list; otherwise the
        // first 8 characters are kept, e.g. "aa:bb:cc:dd:ee:ff" becomes "aa:bb:cc:**:**:**", and
        // substring needs at least 8 characters.
        if (point.isOpen() || point.isInScanList()) {
            ((TextView)root.findViewById(R.id.dz_bssid)).setText(point.getBssid());
        } else {
            String bssid = point.getBssid().substring(0,8) + ":**:**:**";
            ((TextView)root.findViewById(R.id.dz_bssid)).setText(bssid);
        }
        ((TextView)root.findViewById(R.id.dz_encryption)).setText(point.getCapabilities());
        ((TextView)root.findViewById(R.id.dz_location_lat)).setText(Double.toString(point.getLat()));
        ((TextView)root.findViewById(R.id.dz_location_long)).setText(Double.toString(point.getLng()));
        // A dangerous point shows its critical and elevated counts and the last attack date,
        // formatted with the device's medium date format.
        if (point.isDangerous()) {
            root.findViewById(R.id.dz_safe_marker).setVisibility(View.GONE);
            View dangerousPanel = root.findViewById(R.id.dz_dangerous_marker);
            dangerousPanel.setVisibility(View.VISIBLE);

            ((TextView)dangerousPanel.findViewById(R.id.dz_critical_count)).setText(String.valueOf(point.getCriticalCount()));
            ((TextView)dangerousPanel.findViewById(R.id.dz_elevated_count)).setText(String.valueOf(point.getElevatedCount()));
            // A missing date clears the field, so text left from an earlier point does not remain.
            if (point.getLastAttackDate() != null) {
                ((TextView)dangerousPanel.findViewById(R.id.dz_last_threat)).setText(DateFormat.getMediumDateFormat(
                        dangerousPanel.getContext()).format(point.getLastAttackDate()));
            } else {
                ((TextView)dangerousPanel.findViewById(R.id.dz_last_threat)).setText("");
            }
        } else {
            root.findViewById(R.id.dz_safe_marker).setVisibility(View.VISIBLE);
            root.findViewById(R.id.dz_dangerous_marker).setVisibility(View.GONE);
            // The listener is set again on each call, and to null when the point is not in the
            // scan list, so a hidden button keeps no handler from a previous point.
            View connectButton = root.findViewById(R.id.dz_connect_button);
            View.OnClickListener listener = null;
            if (point.isInScanList()) {
                connectButton.setVisibility(View.VISIBLE);
                listener = new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // Opens the system Wi-Fi network picker rather than connecting from here.
                        root.getContext().startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                    }
                };
            } else {
                connectButton.setVisibility(View.GONE);
            }
            connectButton.setOnClickListener(listener);
        }
    }

    boolean isShown() {
        return shown;
    }

    /**
     * Mirror of hide(): it sets the flag, installs the transition and adds root, which runs the
     * APPEARING slide-up and reveals the glass pane once that slide ends.
     */
    public void show() {
        if (!shown) {
            shown = true;
            parent.setLayoutTransition(transition);
            parent.addView(root);
        }
    }
}
