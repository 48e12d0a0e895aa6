/*
 * Base fragment that shows or hides the activity's shared top bar and its action container, both
 * looked up by view id in the hosting activity. Subclasses override showsTopBar and hidesTopBar.
 * onActivityCreated applies both rules, and onResume applies the action-container rule again so it
 * matches the host's current state when the screen returns. Every view helper does nothing if the
 * fragment has no activity or a view is missing.
 */
package com.prinevia.zips.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import gov.nyc.zips.R;

public class BaseTopBarFragment extends Fragment implements TitleProvider {

    private void hideActionContainer() {
        Activity activity = getActivity();
        if (activity == null)
            return;

        View topBarBg = activity.findViewById(R.id.topbar_bg);
        if (topBarBg == null) {
            return;
        }

        // The action container is searched for only inside the top bar view, not in the whole
        // activity.
        View topBarActionContainer = topBarBg.findViewById(R.id.action_container);
        if (topBarActionContainer == null) {
            return;
        }

        topBarActionContainer.setVisibility(View.GONE);
    }

    private void showActionContainer() {
        Activity activity = getActivity();
        if (activity == null)
            return;

        View topBarBg = activity.findViewById(R.id.topbar_bg);
        if (topBarBg == null) {
            return;
        }

        View topBarActionContainer = topBarBg.findViewById(R.id.action_container);
        if (topBarActionContainer == null) {
            return;
        }

        topBarActionContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public CharSequence getTitle(Context context) {
        // By default there is no title; subclasses supply one.
        return null;
    }

    public boolean showsTopBar() {
        return true;
    }

    public boolean hidesTopBar() {
        return false;
    }

    public void hideTopBar() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        View topBarBg = activity.findViewById(R.id.topbar_bg);
        if (topBarBg == null) {
            return;
        }

        topBarBg.setVisibility(View.GONE);
        topBarBg.setClickable(false);
    }

    public void showTopBar() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        View topBarBg = activity.findViewById(R.id.topbar_bg);
        if (topBarBg == null) {
            return;
        }

        topBarBg.setVisibility(View.VISIBLE);
        topBarBg.setClickable(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // management for absence or presence of the top bar
        if (showsTopBar()) {
            showTopBar();
        } else {
            hideTopBar();
        }

        // management of top bar action (settings) affordance
        if (hidesTopBar() || ActivityUtils.getHostOrDefault().hasFragment()) {
            showActionContainer();
        } else {
            hideActionContainer();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance keeps this same fragment object across configuration changes instead
        // of recreating it.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // management of top bar action (settings) affordance
        if (hidesTopBar() || ActivityUtils.getHostOrDefault().hasFragment()) {
            showActionContainer();
        } else {
            hideActionContainer();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes a flag only when the bundle is empty, so the bundle handed to super always holds
        // at least one entry.
        if (outState.isEmpty()) {
            outState.putBoolean("bug:fix", true);
        }

        super.onSaveInstanceState(outState);
    }
}
