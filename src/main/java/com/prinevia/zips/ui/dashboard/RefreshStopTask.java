/*
 * Ends the listener's refresh spinner; RefreshListener posts it 750 ms after a refresh starts,
 * before the gesture is re-enabled.
 */
package com.prinevia.zips.ui.dashboard;

class RefreshStopTask implements Runnable {
    final RefreshListener listener;

    RefreshStopTask(RefreshListener refreshListener) {
        this.listener = refreshListener;
    }

    @Override
    public void run() {
        listener.layout.setRefreshing(false);
    }
}
