/*
 * Re-enables the listener's pull-to-refresh layout; RefreshListener posts it 5 seconds after a
 * refresh starts.
 */
package com.prinevia.zips.ui.dashboard;

class RefreshEnableTask implements Runnable {
    final RefreshListener listener;

    RefreshEnableTask(RefreshListener refreshListener) {
        this.listener = refreshListener;
    }

    @Override
    public void run() {
        listener.layout.setEnabled(true);
    }
}
