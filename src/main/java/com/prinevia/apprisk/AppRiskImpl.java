/*
 * Builds a per-app privacy and security risk record from a JSON object and serves it through the
 * AppRisk getters, keyed by package name for the LRU base class. fromJson fills the fields one at
 * a time through the private setters. The score setters clamp each score and derive a risk level
 * from it. The whitelist flag overrides both levels with TRUSTED, and the score and reason getters
 * then report zero and nothing. Reason strings are built on the first getter call by indexing
 * OutOfComplianceCharacteristic with each trigger number, then cached.
 */
package com.prinevia.apprisk;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.apprisk.lru.LruEntry;
import com.prinevia.zdetection.api.v1.apprisk.AppRisk;
import com.prinevia.zdetection.api.v1.apprisk.AppRiskLevel;
import com.prinevia.zdetection.api.v1.enums.OutOfComplianceCharacteristic;
import com.prinevia.zlog.ZLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents information about an installed application privacy and security
 * risk.
 *
 */
public class AppRiskImpl extends LruEntry implements AppRisk, Serializable {

    private int privacyScore;
    private int securityScore;
    private AppRiskLevel privacyRisk;
    private AppRiskLevel securityRisk;

    private String appLabel;
    private String packageName;
    private String iconUrl;
    private String developer;
    private long reportDate;
    private String marketUrl;

    private List<Integer> privacyTriggers;
    private List<Integer> securityTriggers;
    private List<String> privacyReasons;
    private List<String> securityReasons;
    private boolean whitelisted;

    /**
     * Defaults mark an unfilled record: scores of -1 with UNKNOWN levels, empty strings, a
     * reportDate of -1 and reason lists left null so the reason getters know they still have to
     * build them.
     */
    public AppRiskImpl() {
        TimeUnit.DAYS.toMillis(30L);
        marketUrl = "";
        reportDate = -1L;
        packageName = "";
        appLabel = "";
        developer = "";
        privacyScore = -1;
        securityScore = -1;
        securityRisk = privacyRisk = AppRiskLevel.UNKNOWN;
        iconUrl = "";
        whitelisted = false;
        privacyTriggers = new ArrayList<>();
        securityTriggers = new ArrayList<>();
        securityReasons = null;
        privacyReasons = null;
    }

    /**
     * Each key is read in its own try block, so a missing or mistyped key only leaves that field
     * at its default or an empty value. A null object yields a plain default record.
     */
    public static AppRiskImpl fromJson(JSONObject jsonObject)
    {
        AppRiskImpl appRisk = new AppRiskImpl();

        log("create: " + jsonObject);

        if (jsonObject == null) {
            log("\tJSON is null.");
        } else {
            try {
                // Without a "namespace" the package name stays empty, so key() falls back to
                // hashCode and reportDate is never set.
                appRisk.packageName = jsonObject.getString("namespace");
            } catch (Exception e) {
                appRisk.packageName = "";
            }
            try {
                appRisk.setAppLabel(jsonObject.getString("title"));
            } catch (Exception e) {
                appRisk.appLabel = "";
            }
            try {
                appRisk.developer = jsonObject.getString("developer");
            } catch (Exception e) {
                log("\tException: " + e);
                appRisk.developer = "";
            }
            try {
                // Scores are read before the whitelist flag, so a level computed here is replaced
                // by TRUSTED if the flag turns out true below.
                appRisk.setPrivacyScore(jsonObject.getInt("privacy_risk"));
            } catch (Exception e) {
                log("\tException: " + e);
            }
            try {
                appRisk.setSecurityScore(jsonObject.getInt("security_risk"));
            } catch (Exception e) {
                log("\tException: " + e);
            }
            try {
                appRisk.setMarketUrl(jsonObject.getString("market_url"));
            } catch (Exception e) {
                log("\tException: " + e);
                appRisk.setMarketUrl("");
            }
            try {
                appRisk.setIconUrl(jsonObject.getString("icon_url"));
            } catch (Exception e) {
                log("\tException: " + e);
                appRisk.iconUrl = "";
            }

            try {
                List<Integer> triggers;
                // The list is collected in a temporary first, so a missing key, a non-array value
                // or a non-integer element discards the whole array and leaves the field empty
                // rather than partly filled.
                JSONArray triggersArry = jsonObject.getJSONArray("security_triggers");

                triggers = new ArrayList<>();
                for (int i = 0; i < triggersArry.length(); i++) {
                    triggers.add(triggersArry.getInt(i));
                }
                appRisk.setSecurityTriggers(triggers);
            } catch (Exception e) {
                log("\tException: " + e);
                appRisk.securityTriggers.clear();
            }

            try {
                List<Integer> triggers;
                JSONArray triggersArry = jsonObject.getJSONArray("privacy_triggers");

                triggers = new ArrayList<>();
                for (int i = 0; i < triggersArry.length(); i++) {
                    triggers.add(triggersArry.getInt(i));
                }
                appRisk.setPrivacyTriggers(triggers);
            } catch (Exception e) {
                log("\tException: " + e);
                appRisk.privacyTriggers.clear();
            }

            try {
                if( jsonObject.getBoolean("whitelisted"))
                {
                    appRisk.setWhitelisted(true);
                }
            }catch (Exception e){
                // a missing or malformed flag leaves the app not whitelisted
            }

            // Only records that name a package get a report time; others keep -1.
            if (appRisk.hasPackageName()) {
                appRisk.reportDate = System.currentTimeMillis();
            }
        }
        return appRisk;
    }

    /**
     * Writes only the identity fields and the whitelist flag, under the same keys fromJson reads.
     * Parsing the result therefore gives scores of -1 with UNKNOWN levels, or TRUSTED if
     * whitelisted.
     */
    public static JSONObject buildJson(String packageName, String appLabel, String developer, boolean whitelisted) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("namespace", packageName);
            jsonObject.put("title", appLabel);
            jsonObject.put("developer", developer);
            jsonObject.put("whitelisted", whitelisted);
        } catch (JSONException e) {
            log("buildJson exception: " + e);
        }
        return jsonObject;
    }


    /**
     * Clamps the score, then picks a level. For example, 150 becomes 100, which is HIGH; -5
     * becomes -1, which is UNKNOWN; 32 is LOW; 33 is MEDIUM; 67 is HIGH. When whitelisted, the
     * score is still stored but the level is TRUSTED.
     */
    private void setSecurityScore(int a) {
        if (a > 100) {
            a = 100;
        } else if (a < 0) {
            a = -1;
        }
        securityScore = a;
        if (whitelisted) {
            securityRisk = AppRiskLevel.TRUSTED;
        } else if (securityScore < 0) {
            securityRisk = AppRiskLevel.UNKNOWN;
        } else if (securityScore <= 32) {
            securityRisk = AppRiskLevel.LOW;
        } else if (securityScore <= 66) {
            securityRisk = AppRiskLevel.MEDIUM;
        } else {
            securityRisk = AppRiskLevel.HIGH;
        }
    }

    private static void log(String msg, Object ...args) {
        // Every message goes to ZLog at info level with a class prefix.
        ZLog.i("AppRiskImpl: " + msg, args);
    }


    /**
     * Replaces the contents of the record's own list instead of keeping the caller's list.
     */
    private void setPrivacyTriggers(List<Integer> triggers) {
        privacyTriggers.clear();
        privacyTriggers.addAll(triggers);
    }


    /**
     * Uses the same bands as the security score; the !(score > 66) test is the same as score <=
     * 66.
     */
    private void setPrivacyScore(int a) {
        if (a > 100) {
            a = 100;
        } else if (a < 0) {
            a = -1;
        }
        privacyScore = a;
        if (whitelisted) {
            privacyRisk = AppRiskLevel.TRUSTED;
        } else if (privacyScore < 0) {
            privacyRisk = AppRiskLevel.UNKNOWN;
        } else if (privacyScore <= 32) {
            privacyRisk = AppRiskLevel.LOW;
        } else if (!(privacyScore > 66)) {
            privacyRisk = AppRiskLevel.MEDIUM;
        } else {
            privacyRisk = AppRiskLevel.HIGH;
        }
    }


    private void setSecurityTriggers(List<Integer> triggers) {
        securityTriggers.clear();
        securityTriggers.addAll(triggers);
    }

    /** Accepts an empty value or an http/https URL; anything else is ignored. */
    private void setIconUrl(String url) {
        // TextUtils.isEmpty is true for null too, so null can be stored here; getIconUrl turns it
        // back into "". A non-http value leaves the previous value in place.
        if (TextUtils.isEmpty(url)) {
            iconUrl = url;
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            iconUrl = url;
        }
    }

    /** Accepts an empty value or an http/https URL; anything else is ignored. */
    private void setMarketUrl(String url) {
        // Same rule as setIconUrl, but getMarketUrl returns whatever is stored, null included.
        if (TextUtils.isEmpty(url)) {
            marketUrl = url;
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            marketUrl = url;
        }
    }

    /**
     * Setting the flag forces both levels to TRUSTED but leaves the stored scores alone. Clearing
     * it does nothing unless the record was whitelisted; otherwise it reruns both setters on the
     * kept scores. For example, a score of 50 returns to MEDIUM.
     */
    public void setWhitelisted(boolean value) {
        if (value) {
            whitelisted = true;
            privacyRisk = securityRisk = AppRiskLevel.TRUSTED;
        } else if (whitelisted) {
            whitelisted = false;
            setPrivacyScore(privacyScore);
            setSecurityScore(securityScore);
        }
    }


    @Override
    public String key() {
        if (!hasPackageName()) {
            return String.valueOf(hashCode());
        }
        return packageName;
    }


    /**
     * A null label, the text "null" and "" are all stored as "".
     */
    public void setAppLabel(String label) {
        if (label == null) {
            appLabel = "";
        } else if (TextUtils.equals(label, "null")) {
            appLabel = "";
        } else if (TextUtils.equals(label, "")) {
            appLabel = "";
        } else {
            appLabel = label;
        }
    }

    /**
     * @return true if app risk has a package name, false otherwise
     */
    public boolean hasPackageName() {
        return packageName != null && packageName.length() > 0;
    }

    /**
     * @return true if the app is in the whitelist, false otherwise.
     */
    public boolean isWhitelisted() {
        return whitelisted;
    }

    @Override
    public String getAppLabel() {
        // Repeats the null and "null" checks in case appLabel was set without going through
        // setAppLabel.
        if (this.appLabel != null && !this.appLabel.equals("null")) {
            return appLabel;
        }
        return "";
    }

    @Override
    public String getDeveloper() {
        return developer;
    }

    @Override
    public String getIconUrl() {
        // Null and the text "null" both come out as "".
        if (iconUrl == null) {
            return "";
        }
        if (iconUrl.equals("null")) {
            return "";
        }
        return iconUrl;
    }

    @Override
    public String getMarketUrl() {
        return marketUrl;
    }

    /**
     * @return the packageName
     */
    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public List<String> getPrivacyReasons(Context appContext) {
        if (whitelisted) {
            return new ArrayList<>();
        }
        // The list is built once. Later calls return the same cached list, in the language of the
        // first call's Context, and don't pick up later trigger changes.
        if (privacyReasons == null) {
            privacyReasons = new ArrayList<>();
            Iterator<Integer> i = privacyTriggers.iterator();
            while (i.hasNext()) {
                Integer trigger = i.next();
                try {
                    // The trigger is used as an index into the enum values. An out-of-range index
                    // or a null trigger throws, and that entry becomes the UNKNOWN text instead.
                    // For example, triggers [2, 999] give the text for value 2 followed by
                    // UNKNOWN.
                    privacyReasons.add(OutOfComplianceCharacteristic.values()[trigger].getLocalizedString(appContext));
                } catch (Exception e) {
                    privacyReasons.add(OutOfComplianceCharacteristic.UNKNOWN.getLocalizedString(null));
                }
            }
        }
        return privacyReasons;
    }

    /**
     * @return the privacyRisk
     */
    @Override
    public AppRiskLevel getPrivacyRisk() {
        return privacyRisk;
    }

    /**
     * @return the privacyScore
     */
    @Override
    public int getPrivacyScore() {
        // A whitelisted app reports 0 while its stored score is kept for when the flag is cleared.
        if (!whitelisted) {
            return privacyScore;
        }
        return 0;
    }

    /**
     * @return the reportDate
     */
    @Override
    public long getReportDate() {
        return reportDate;
    }

    @Override
    public List<String> getSecurityReasons(Context appContext) {
        if (whitelisted) {
            return new ArrayList<>();
        }
        if (securityReasons == null) {
            securityReasons = new ArrayList<>();
            Iterator<Integer> i = securityTriggers.iterator();
            while (i.hasNext()) {
                Integer trigger = i.next();
                try {
                    securityReasons.add(OutOfComplianceCharacteristic.values()[trigger].getLocalizedString(appContext));
                } catch (Exception ex) {
                    securityReasons.add(OutOfComplianceCharacteristic.UNKNOWN.getLocalizedString(null));
                }
            }
        }
        return securityReasons;
    }

    /**
     * @return the securityRisk
     */
    @Override
    public AppRiskLevel getSecurityRisk() {
        return securityRisk;
    }

    /**
     * @return the securityScore
     */
    @Override
    public int getSecurityScore() {
        // A whitelisted app reports 0, matching getPrivacyScore.
        if (!whitelisted) {
            return securityScore;
        }
        return 0;
    }

    @Override
    public String toString() {
        // Goes through the getters, so an unset or "null" label prints as empty.
        return "Package: " + getPackageName() + " label: " + getAppLabel() + " Security: " + getSecurityRisk() + " Privacy: " + getPrivacyRisk();
    }
}
