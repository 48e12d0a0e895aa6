package com.prinevia.zdetection.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Settings of the local VPN, as JSON commands for the native VPN ("Type" is the command code). The
 * sinkhole lists are those stored by the sinkhole settings command.
 */
public class ZVpnSettings {

    /**
     * Hosts of the console's servers; the VPN never blocks them.
     */
    private static final Set<String> whitelistedPrineviaHosts = new LinkedHashSet<>();

    public enum CommandType {
        CLEAR(1),
        SHUTDOWN(2),
        WIFI_CHANGE(3),
        PHISHING_CHECK_RESULT(4),
        GET_STATS(5),
        SET_SINKHOLE(6),
        SET_TUNNEL_UNSECURED(7),
        SET_PHISHING(8),
        SET_WHITELISTED_HOSTS(9);

        private final int code;

        CommandType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private final List<String> blackList = new ArrayList<>();
    private final List<String> whiteList = new ArrayList<>();
    private final boolean hasSettings;
    private final long updateTime;

    public ZVpnSettings(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("sinkhole_settings", Context.MODE_PRIVATE);
        String settings = preferences.getString("SinkholeSettings", null);
        boolean parsed = false;
        if (settings != null) {
            try {
                JSONObject json = new JSONObject(settings);
                readAddresses(json.optJSONArray("SinkholeIncludedAddresses"), blackList);
                readAddresses(json.optJSONArray("SinkholeExcludedAddresses"), whiteList);
                parsed = true;
            } catch (JSONException e) {
                // unreadable settings count as none
            }
        }
        hasSettings = parsed;
        updateTime = preferences.getLong("update_time", 0);
    }

    private static void readAddresses(JSONArray addresses, List<String> list) throws JSONException {
        for (int i = 0; addresses != null && i < addresses.length(); i++) {
            String address = addresses.getJSONObject(i).optString("Address");
            if (!TextUtils.isEmpty(address)) {
                list.add(address);
            }
        }
    }

    /**
     * Keeps the VPN from blocking the server of the url.
     */
    public static void addWhitelistedPrineviaUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        String host = Uri.parse(url.contains("://") ? url : "https://" + url).getHost();
        if (!TextUtils.isEmpty(host)) {
            synchronized (whitelistedPrineviaHosts) {
                whitelistedPrineviaHosts.add(host);
            }
        }
    }

    private static JSONObject createCommand(CommandType type) throws JSONException {
        return new JSONObject().put("Type", type.getCode());
    }

    public static JSONObject createClearJSONCommand() throws JSONException {
        return createCommand(CommandType.CLEAR);
    }

    public static JSONObject createShutdownJSONCommand() throws JSONException {
        return createCommand(CommandType.SHUTDOWN);
    }

    /**
     * @return the commands that set up the VPN: the sinkhole lists, unsecured traffic tunnelling,
     * phishing checks and the console hosts to let through
     */
    public JSONArray createJSONCommands(boolean sinkholeEnabled, boolean tunnelUnsecuredTraffic, boolean phishingEnabled) throws JSONException {
        JSONArray commands = new JSONArray();
        commands.put(createCommand(CommandType.SET_SINKHOLE)
                .put("Enabled", sinkholeEnabled)
                .put("DefaultBlock", isDefaultBlock())
                .put("Included", new JSONArray(blackList))
                .put("Excluded", new JSONArray(whiteList)));
        commands.put(createCommand(CommandType.SET_TUNNEL_UNSECURED).put("Enabled", tunnelUnsecuredTraffic));
        commands.put(createCommand(CommandType.SET_PHISHING).put("Enabled", phishingEnabled));
        synchronized (whitelistedPrineviaHosts) {
            commands.put(createCommand(CommandType.SET_WHITELISTED_HOSTS).put("Hosts", new JSONArray(whitelistedPrineviaHosts)));
        }
        return commands;
    }

    /**
     * @return true when the sinkhole blocks only the listed addresses
     */
    public boolean hasBlackList() {
        return !blackList.isEmpty();
    }

    /**
     * @return true when addresses are let through the sinkhole
     */
    public boolean hasWhiteList() {
        return !whiteList.isEmpty();
    }

    /**
     * @return true when settings name no address to block, so the sinkhole blocks everything
     */
    public boolean isDefaultBlock() {
        return hasSettings && blackList.isEmpty();
    }

    public String getBlackListAsString() {
        return TextUtils.join(", ", blackList);
    }

    public String getWhiteListAsString() {
        return TextUtils.join(", ", whiteList);
    }

    /**
     * @return when the sinkhole settings were stored (milliseconds), or 0
     */
    public long getUpdateTime() {
        return updateTime;
    }
}
