package com.prinevia.zdetection;

import android.content.Context;
import android.content.SharedPreferences;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ThreatCategory;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.utils.ZDetectionUrls;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Threat response matrix: one ThreatResponseEntry per threat type named by the console's TRM or by
 * a language update, kept in the private "threat_responses" preferences. Types without an entry
 * answer with their default severity and no texts.
 */
public class ThreatResponseManager {

    private static final Set<Integer> NETWORK_TYPES = new HashSet<>(Arrays.asList(0, 1, 2, 3, 4, 5, 9, 11, 14,
            15, 16, 17, 18, 19, 20, 21, 26, 27, 30, 35, 36, 38, 48, 55, 56, 63, 65, 66, 67, 68, 72, 73, 77, 79, 80));
    private static final Set<Integer> APPLICATION_TYPES = new HashSet<>(Arrays.asList(6, 7, 13, 28, 42, 58, 60,
            76, 81, 82, 83, 90, 91, 92, 93, 95, 96));
    private static final Set<Integer> DEVICE_TYPES = new HashSet<>(Arrays.asList(10, 12, 22, 23, 24, 25, 29, 31,
            32, 33, 34, 37, 39, 40, 41, 43, 44, 45, 46, 47, 49, 50, 51, 52, 53, 54, 57, 59, 61, 62, 64, 69, 70, 71,
            74, 75, 78, 84, 85, 86, 87, 88, 89, 94, 97, 99, 103, 104));

    private final SharedPreferences preferences;
    private final Map<Integer, ThreatResponseEntry> entries = new HashMap<>();
    private final Map<Integer, ThreatResponseEntry> defaults = new HashMap<>();
    private Map<Integer, String> names;

    public ThreatResponseManager(Context context) {
        preferences = context.getSharedPreferences("threat_responses", Context.MODE_PRIVATE);
        try {
            addEntries(new JSONArray(preferences.getString("entries", "[]")));
        } catch (JSONException | IllegalArgumentException e) {
            ZLog.e("ThreatResponseManager: stored entries unreadable: " + e);
        }
    }

    private void addEntries(JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            ThreatResponseEntry entry = new ThreatResponseEntry(array.getJSONObject(i));
            entries.put(entry.threatType, entry);
        }
    }

    private void save() {
        JSONArray array = new JSONArray();
        try {
            for (ThreatResponseEntry entry : entries.values()) {
                array.put(entry.toJson());
            }
        } catch (JSONException e) {
            ZLog.e("ThreatResponseManager: entries not saved: " + e);
            return;
        }
        preferences.edit().putString("entries", array.toString()).apply();
    }

    private synchronized ThreatResponseEntry getEntry(int threatType) {
        ThreatResponseEntry entry = entries.get(threatType);
        if (entry == null) {
            entry = defaults.get(threatType);
            if (entry == null) {
                entry = new ThreatResponseEntry(threatType);
                defaults.put(threatType, entry);
            }
        }
        return entry;
    }

    /**
     * Replaces the matrix with the rows of the console's TRM. Rows already known keep their texts
     * and severity; new rows start from the type's defaults.
     */
    public synchronized void setThreatResponses(ZipsZcloud.TRMUpdate trmUpdate) {
        Map<Integer, ThreatResponseEntry> updated = new HashMap<>();
        for (ZipsZcloud.ThreatResponse response : trmUpdate.getThreatResponsesList()) {
            updated.put(response.getThreat(), getEntry(response.getThreat()));
        }
        entries.clear();
        entries.putAll(updated);
        save();
    }

    /**
     * Takes the entries of a language update: {"threatResponses": [entry, ...]}, each entry in the
     * form ThreatResponseEntry reads (threatType, threatSeverity, langMap).
     */
    public synchronized void handleEvent(JSONObject event) {
        try {
            addEntries(event.getJSONArray("threatResponses"));
            save();
        } catch (JSONException | IllegalArgumentException e) {
            ZLog.e("ThreatResponseManager: event ignored: " + e);
        }
    }

    public ThreatSeverity getThreatSeverity(int threatType) {
        return getEntry(threatType).getThreatSeverity();
    }

    public ThreatSeverity getSeverity(int threatType) {
        return getThreatSeverity(threatType);
    }

    public String getAlertText(int threatType) {
        return getEntry(threatType).getLocalizedText();
    }

    public String getButtonText(int threatType) {
        return getEntry(threatType).getButtonLabel();
    }

    public String getMoreInfoUrl(int threatType) {
        return getEntry(threatType).getMoreInfoLink();
    }

    /**
     * The types the matrix hides: their threats are kept out of the threat lists.
     */
    public synchronized Collection<Integer> getExcludedThreatTypes() {
        List<Integer> excluded = new ArrayList<>();
        for (ThreatResponseEntry entry : entries.values()) {
            if (entry.isHidden()) {
                excluded.add(entry.threatType);
            }
        }
        return excluded;
    }

    public ThreatCategory getThreatCategory(int threatType) {
        if (NETWORK_TYPES.contains(threatType)) {
            return ThreatCategory.NETWORK;
        } else if (APPLICATION_TYPES.contains(threatType)) {
            return ThreatCategory.APPLICATION;
        } else if (DEVICE_TYPES.contains(threatType)) {
            return ThreatCategory.DEVICE;
        }
        return ThreatCategory.UNKNOWN;
    }

    /**
     * The threat type's name, from its ThreatType constant ("ARP MITM"); codes without a constant
     * read as "THREAT <code>". The context may be null.
     */
    public synchronized String getLocalizedString(Context context, int threatType) {
        if (names == null) {
            names = new HashMap<>();
            for (Field field : ThreatType.class.getFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == ThreatType.class) {
                    try {
                        names.put(((ThreatType) field.get(null)).getValue(), field.getName().replace('_', ' '));
                    } catch (IllegalAccessException e) {
                        ZLog.e("ThreatResponseManager: " + e);
                    }
                }
            }
        }
        String name = names.get(threatType);
        return name != null ? name : "THREAT " + threatType;
    }

    /**
     * Where the console's commands are fetched from, as stored from the login response.
     */
    public String getCommandUrl() {
        return ZDetectionUrls.getUrl("COMMANDS_URL");
    }
}
