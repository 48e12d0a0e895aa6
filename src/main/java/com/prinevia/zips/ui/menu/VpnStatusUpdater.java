/*
 * Runs on the UI thread, posted by SinkholeInfoTask, and writes a VPN list summary and its update
 * time into the task's two views.
 */
package com.prinevia.zips.ui.menu;

import android.view.View;

import com.prinevia.zdetection.utils.ZVpnSettings;
import com.prinevia.zdetection.utils.ZipsStatistics;

import gov.nyc.zips.R;

class VpnStatusUpdater implements Runnable {
    final SinkholeInfoTask sinkholeTask;
    final ZVpnSettings settings;

    VpnStatusUpdater(final SinkholeInfoTask sinkholeInfoTask, final ZVpnSettings settings) {
        this.sinkholeTask = sinkholeInfoTask;
        this.settings = settings;
    }

    @Override
    public void run() {
        // There are three outcomes: a false STAT_VPN_IN_TRM_RESPONSE shows not_configured; lists
        // or default block show the summary; any other case shows waiting_configuration. The
        // update time is hidden in both non-summary cases.
        final boolean vpnChannelUp = ZipsStatistics.getBooleanStat("STAT_VPN_IN_TRM_RESPONSE", false);
        if (!vpnChannelUp) {
            sinkholeTask.addressesView.setText(R.string.not_configured);
            sinkholeTask.updateTimeView.setVisibility(View.GONE);
        } else if (settings.hasBlackList() || settings.hasWhiteList() || settings.isDefaultBlock()) {
            String listAsString = "";
            // A deny list takes precedence over an allow list, and an allow list over default
            // block, which is shown as denied "*".
            if (settings.hasBlackList()) {
                listAsString = String.format(
                        sinkholeTask.addressesView.getResources().getString(R.string.vpn_denied_s),
                        settings.getBlackListAsString());
            } else if (settings.hasWhiteList()) {
                listAsString = String.format(
                        sinkholeTask.addressesView.getResources().getString(R.string.vpn_allowed_s),
                        settings.getWhiteListAsString());
            } else if (settings.isDefaultBlock()) {
                listAsString = String.format(
                        sinkholeTask.addressesView.getResources().getString(R.string.vpn_denied_s),
                        "*");
            }
            sinkholeTask.addressesView.setText(listAsString);
            // The addresses view is hidden when the formatted text is empty.
            sinkholeTask.addressesView.setVisibility((sinkholeTask.addressesView.getText().length() > 0) ?
                    View.VISIBLE :
                    View.GONE);

            // An update time of zero or less hides the view, though its text is still formatted
            // and set.
            sinkholeTask.updateTimeView.setVisibility((settings.getUpdateTime() > 0) ? View.VISIBLE : View.GONE);
            sinkholeTask.updateTimeView.setText(
                    String.format(
                            sinkholeTask.addressesView.getResources().getString(R.string.updated_s),
                            ZipsStatistics.formatDate(sinkholeTask.activity.getApplicationContext(), settings.getUpdateTime())));
        } else {
            sinkholeTask.addressesView.setText(R.string.waiting_configuration);
            sinkholeTask.updateTimeView.setVisibility(View.GONE);
        }
    }
}
