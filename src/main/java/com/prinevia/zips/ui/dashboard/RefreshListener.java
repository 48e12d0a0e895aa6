package com.prinevia.zips.ui.dashboard;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.prinevia.zdetection.internal.ZDetectionInternal;

// Pull to refresh implementation
class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    final SwipeRefreshLayout layout;

    RefreshListener(DashboardFragment dashboardFragment, SwipeRefreshLayout refreshLayout) {
        this.layout = refreshLayout;
    }

    /**
     * Disabling the layout first ignores further pulls until RefreshEnableTask runs. The spinner
     * stops on its own timer, whether or not the command read has finished.
     */
    @Override
    public void onRefresh() {
        // Disable refresh for 5 seconds
        layout.setEnabled(false);
        layout.postDelayed(new RefreshEnableTask(this), 5000L);

        // Execute refresh command
        ZDetectionInternal.readCommands(null);

        // Stop refresh in 750 milli seconds
        layout.postDelayed(new RefreshStopTask(this), 750L);
    }
}
