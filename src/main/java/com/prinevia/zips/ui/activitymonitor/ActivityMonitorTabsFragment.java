/*
 * Hosts the activity monitor as a two-tab pager: the first tab shows a 7-day
 * ActivityMonitorDetailsFragment and the second a 30-day one. Tab selections go to the adapter's
 * selectPage, which marks exactly one child as selected so that only it polls its check counts.
 * While registered on the bus, the fragment also receives the sticky ThreatEvent and passes its
 * threat state to a ShieldStatusView covering all scopes.
 */
package com.prinevia.zips.ui.activitymonitor;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.prinevia.zips.base.ActivityUtils;
import com.prinevia.zips.base.BaseTopBarFragment;
import com.prinevia.zips.bus.BusHelper;
import com.prinevia.zips.bus.events.ThreatEvent;
import com.prinevia.zips.ui.util.ShieldStatusView;

import gov.nyc.zips.R;

import io.karim.MaterialTabs;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment used to hold the tabs for the activity monitor
 */
public class ActivityMonitorTabsFragment extends BaseTopBarFragment {

    /**
     * Stays null until onCreateView, and onEvent returns early while it is null.
     */
    private ShieldStatusView tabsHelper;

    @Override
    public CharSequence getTitle(Context context) {
        return context.getString(R.string.activity_monitor);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.activity_monitor_tabs, container, false);
        ActivityViewPager viewPager = result.findViewById(R.id.pager);
        MaterialTabs materialTabs = result.findViewById(R.id.material_tabs);

        tabsHelper = new ShieldStatusView(result);
        // Shown only when the host reports that it has no fragment.
        tabsHelper.setVisible(!ActivityUtils.getHostOrDefault().hasFragment());

        final ActivityMonitorPagerAdapter adapter = new ActivityMonitorPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);

        materialTabs.setViewPager(viewPager);
        materialTabs.setOnTabSelectedListener(new MaterialTabs.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int position) {
                adapter.selectPage(position);
            }
        });
        // Marks the week page as selected at start, before MaterialTabs reports any tab; the child
        // applies the flag in its own onResume once its handler exists.
        adapter.selectPage(0);
        return result;
    }

    /**
     * Sticky, so the latest ThreatEvent is delivered as soon as the fragment registers, and it
     * runs on the main thread because it updates views.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(ThreatEvent event) {
        if (tabsHelper == null) {
            return;
        }
        tabsHelper.postVisibility(false);
        tabsHelper.setScopeStatus(ShieldStatusView.ShieldScope.ALL, event.getThreatState());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered in onResume but unregistered in onStop, so events are received from resume
        // until the fragment stops.
        BusHelper.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        BusHelper.unregister(this);
    }

    /**
     * Child page pager adapter
     */
    private class ActivityMonitorPagerAdapter extends FragmentPagerAdapter {

        /**
         * Both pages are built once with the adapter and getItem always returns these same
         * instances, so selectPage reaches the fragments the pager shows.
         */
        final ActivityMonitorDetailsFragment weekFragment = new ActivityMonitorDetailsFragment();
        final ActivityMonitorDetailsFragment monthFragment = new ActivityMonitorDetailsFragment();

        ActivityMonitorPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            weekFragment.setDays(7);
            monthFragment.setDays(30);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if(position == 0) {
                return String.format(getString(R.string.activity_x_days), 7);
            }
            return String.format(getString(R.string.activity_x_days), 30);
        }

        @Override
        public Fragment getItem(int position) {
            if(position == 0) {
                return weekFragment;
            }
            return monthFragment;
        }

        /**
         * Selects one child and deselects the other, so the 5-second refresh loop runs for only
         * one page at a time; any page other than 0 or 1 deselects both.
         */
        void selectPage(int page) {
            weekFragment.setSelected(page == 0);
            monthFragment.setSelected(page == 1);
        }

    }
}
