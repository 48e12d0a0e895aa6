/*
 * Stores sinkhole settings from a cloud command as JSON in private shared preferences, then asks
 * the VPN service to reload them if it is running. All of this work runs on a new thread, so
 * handle returns as soon as the thread is started. Before saving, the included and excluded
 * address lists are each rebuilt if they hold more than 1000 entries. The rebuild drops entries
 * with an empty address and keeps entries that exceed the cap only when they are "default". Any
 * exception aborts the thread before the preferences are applied.
 */
package com.prinevia.zdetection.internal.zipscmd;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.prinevia.zdetection.events.ProtoJsonEncoder;
import com.prinevia.zdetection.internal.handlers.CommandHandler;
import com.prinevia.zdetection.service.ZVpnService;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import org.json.JSONArray;
import org.json.JSONObject;

public class SinkholeSettingsCommand implements CommandHandler {

    private void logMessage(String message) {
        ZLog.i("UpdateSinkholeSettings: " + message);
    }

    @Override
    public ZipsZcloud.zips_command_names forCommand() {
        ZipsZcloud.zips_command_names result = ZipsZcloud.zips_command_names.COMMAND_SINKHOLE_SETTINGS;
        return result;
    }

    @Override
    public void handle(final Context context, ZipsZcloud.zIPSCommand rawCommand, final String commandId) throws Exception {
        // Read on the calling thread and captured as final so the anonymous thread can use it.
        final ZipsZcloud.SinkholeSettings settings = rawCommand.getSinkholeSettings();

        // The JSON work and the preference write run off the calling thread, so handle does not
        // wait for them.
        new Thread() {

            @Override
            public void run() {
                try {
                    SharedPreferences.Editor editor = context.getSharedPreferences("sinkhole_settings", Context.MODE_PRIVATE).edit();
                    JSONObject json = ProtoJsonEncoder.toJson(settings);
                    // getJSONArray throws if the key is missing or is not an array, which jumps to
                    // the catch before anything is applied.
                    JSONArray jarr = json.getJSONArray("SinkholeIncludedAddresses");
                    // Trimming happens only above 1000 entries, so a list of exactly 1000 is kept
                    // as is, empty addresses included.
                    if (jarr.length() > 1000) {
                        SinkholeSettingsCommand.this.logMessage("Sinkhole included bigger than 1000 entries, trimming");
                        JSONArray jarrR = new JSONArray();
                        int i = 0;
                        while (true) {
                            if (i >= jarr.length()) {
                                break;
                            } else {
                                JSONObject jso = jarr.getJSONObject(i);
                                // getString throws if an entry has no "Address", which aborts the
                                // whole update, not just this entry.
                                String address = jso.getString("Address");
                                // "default" entries are always kept, the others only up to 1000
                                if (!TextUtils.isEmpty(address)
                                        && (address.equalsIgnoreCase("default")
                                        || jarrR.length() < 1000)) {
                                    // Example: with 1005 non-empty entries where only the last two
                                    // are "default", indexes 0 to 999 fill the list, 1000 to 1002
                                    // are dropped, and both defaults are added, giving 1002
                                    // entries.
                                    jarrR.put(jso);
                                }
                                i++;
                            }
                        }
                        json.put("SinkholeIncludedAddresses", jarrR);
                    }
                    JSONArray jarr2 = json.getJSONArray("SinkholeExcludedAddresses");
                    // Same trimming rule as for the included list, applied independently, so each
                    // list has its own cap.
                    if (jarr2.length() > 1000) {
                        SinkholeSettingsCommand.this.logMessage("Sinkhole excluded bigger than 1000 entries, trimming");
                        JSONArray jarrR2 = new JSONArray();
                        int i2 = 0;
                        while (true) {
                            if (i2 >= jarr2.length()) {
                                break;
                            } else {
                                JSONObject jso2 = jarr2.getJSONObject(i2);
                                String address2 = jso2.getString("Address");
                                if (!TextUtils.isEmpty(address2) && (address2.equalsIgnoreCase("default") || jarrR2.length() < 1000)) {
                                    jarrR2.put(jso2);
                                }
                                i2++;
                            }
                        }
                        json.put("SinkholeExcludedAddresses", jarrR2);
                    }
                    // The possibly trimmed JSON is stored as one string, together with the time of
                    // this write.
                    editor.putString("SinkholeSettings", json.toString());
                    editor.putLong("update_time", System.currentTimeMillis());
                    editor.apply();
                    SinkholeSettingsCommand.this.logMessage("handle()");
                    SinkholeSettingsCommand.this.logMessage("\tjson=" + settings.toString());
                    // When the service is not running, the settings are only stored and no reload
                    // is requested.
                    if (!ZVpnService.isRunning()) {
                        return;
                    }
                    // The reload is handed to runOnVpnService, which passes the service instance
                    // to the callback.
                    ZVpnService.runOnVpnService(context, new ZVpnService.VpnRunnable() {
                        @Override
                        public void run(ZVpnService vpnService) {
                            vpnService.reloadVPNSettings();
                        }
                    });
                } catch (Exception e) {
                    // Failures leave the stored settings unchanged
                    SinkholeSettingsCommand.this.logMessage("error: " + e);
                }
            }
        }.start();
    }
}
