/*
 * Runs on the worker thread started by AdvancedDetailsActivity.loadSinkholeInfo. It posts a
 * VpnStatusUpdater to the UI thread and hashes sinsight.dat from the app files directory through
 * showFileHash. It then asks the detection engine for its definition state and posts the formatted
 * reply into the activity's definitionDateView.
 */
package com.prinevia.zips.ui.menu;

import android.widget.TextView;

import com.prinevia.zdetection.api.v1.ZDeviceEvents;
import com.prinevia.zdetection.utils.ZVpnSettings;

import gov.nyc.zips.R;

import org.json.JSONArray;

class SinkholeInfoTask implements Runnable {
    final AdvancedDetailsActivity activity;
    final TextView addressesView;
    final TextView updateTimeView;

    SinkholeInfoTask(
            final AdvancedDetailsActivity activity,
            final TextView addressesView,
            final TextView updateTimeView) {
        this.activity = activity;
        this.addressesView = addressesView;
        this.updateTimeView = updateTimeView;
    }

    @Override
    public void run() {
        final ZVpnSettings vpnSettings = new ZVpnSettings(activity.getApplicationContext());
        // The settings object is built here off the UI thread; the updater reads it once it runs
        // on the UI thread.
        addressesView.post(new VpnStatusUpdater(this, vpnSettings));

        String path = activity.getApplicationContext().getFilesDir().getPath();
        activity.showFileHash(R.id.phish_blacklist,
                "STAT_PHISHING_BLACKLIST_INFO",
                path + "/sinsight.dat");
        ZDeviceEvents.submitForResponse("com.prinevia.dd.get_definition_state", "{}", (response) -> {
            JSONArray jsonArray = new JSONArray(response);

            final StringBuilder sb = new StringBuilder();

            // A single entry shows only its date; several entries give one "BaseUrl: date" line
            // each.
            if (jsonArray.length() == 1) {
                sb.append(jsonArray.getJSONObject(0).getString("DefinitionDate"));
            } else {
                for (int n = 0; n < jsonArray.length(); n++) {
                    sb.append(jsonArray.getJSONObject(n).getString("BaseUrl"));
                    sb.append(": ");
                    sb.append(jsonArray.getJSONObject(n).getString("DefinitionDate"));
                    sb.append("\n");
                }
            }

            activity.definitionDateView.post(() -> activity.definitionDateView.setText(sb.toString()));
        });

    }
}
