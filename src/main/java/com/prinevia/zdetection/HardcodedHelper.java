/*
 * Turns threat message templates into display text by replacing bracketed placeholders with values
 * from a Threat and from the host application. replaceVariablesWithString does the substitution:
 * each known placeholder is checked with contains and replaced in turn with String.replace, and
 * then a loop fills [[key]] placeholders from the threat's dynamic forensic JSON. replaceVariables
 * runs that result through Html.fromHtml to produce a Spanned. The application Context comes from
 * ZDetectionInternal.getAppContext and supplies the app name and the host app label.
 */
package com.prinevia.zdetection;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.MalwareClassification;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

import java.util.Date;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class HardcodedHelper {
    // Counters updated as the code runs; their parity picks between branches.
    private static int cursor;
    private static int phase = 1;

    public static Spanned replaceVariables(Threat threat, String textInput) {
        int i = cursor;
        // (i ^ 61) + ((i & 61) << 1) equals i + 61; the counter updates in this class reduce the
        // same way to a counter plus a constant, modulo 128.
        int i2 = (i ^ 61) + ((i & 61) << 1);
        phase = i2 % 128;
        boolean z = i2 % 2 != 0;
        // Substitution happens before HTML parsing, so markup contained in inserted values is
        // parsed along with the template.
        Spanned fromHtml = Html.fromHtml(replaceVariablesWithString(threat, textInput));
        if (!z) {
            Object[] obj = null;
            int length = obj.length;
        }
        return fromHtml;
    }

    /**
     * str must be non-null, because contains is called on it directly; String.replace changes
     * every occurrence of a placeholder, not only the first.
     */
    public static String replaceVariablesWithString(Threat threat, String str) {
        Context applicationContext = ZDetectionInternal.getAppContext();
        // Stays empty if reading the app_name resource throws, so later placeholders that use it
        // become empty text.
        String deviceName = "";
        try {
            deviceName = applicationContext.getString(StringResources.app_name);
            int i = phase + 107;
            cursor = i % 128;
            int i2 = i % 2;
        } catch (Exception unused) {
        }
        // For OUT_OF_COMPLIANCE_APP threats, the policy names are joined with " and ", so A, B and
        // C become "A and B and C"; for any other type the placeholder is replaced with an empty
        // string.
        if (str.contains("[ooc_policy_names]")) {
            StringBuilder sb = new StringBuilder();
            int i3 = 47;
            if (threat.getThreatType() == ThreatType.OUT_OF_COMPLIANCE_APP) {
                i3 = 65;
            }
            if (i3 != 47) {
                int i4 = phase;
                int i5 = (i4 ^ 13) + ((i4 & 13) << 1);
                cursor = i5 % 128;
                boolean z = i5 % 2 != 0;
                Iterator it = threat.getOocPolicyNames().iterator();
                int i43 = cursor;
                int i44 = ((i43 | 9) << 1) - (i43 ^ 9);
                phase = i44 % 128;
                while (!(!it.hasNext())) {
                    int i6 = cursor + 113;
                    phase = i6 % 128;
                    int i7 = i6 % 2;
                    String str3 = (String) it.next();
                    // The separator goes only before the second and later names, so a single name
                    // is inserted as it is.
                    if (sb.length() > 0) {
                        int i8 = phase + 33;
                        cursor = i8 % 128;
                        if (i8 % 2 != 0) {
                            sb.append(" and ");
                            try {
                                int hashCode = ((Object) null).hashCode();
                            } catch (Throwable th) {
                                throw th;
                            }
                        } else {
                            sb.append(" and ");
                        }
                    }
                    sb.append(str3);
                    int i9 = phase + 110;
                    cursor = (i9 - 1) % 128;
                    int i10 = i9 % 2;
                }
            }
            str = str.replace("[ooc_policy_names]", sb.toString());
        }
        // Only APK_SUSPECTED threats fill this placeholder; for other types it is left in the
        // text.
        boolean z2 = threat.getThreatType() == ThreatType.APK_SUSPECTED && str.contains("[malware_classification]");
        if (z2) {
            int i11 = cursor;
            int i12 = (i11 ^ 19) + ((i11 & 19) << 1);
            phase = i12 % 128;
            String str2 = "";
            double d = i12 % 2 == 0 ? 1.0d : 0.0d;
            Iterator it2 = threat.getMalwareClassifications().iterator();
            // Keep the family of the highest-scoring classification.
            while (it2.hasNext()) {
                int i13 = phase;
                int i14 = (i13 & 73) + (i13 | 73);
                cursor = i14 % 128;
                MalwareClassification malwareClassification = (MalwareClassification) it2.next();
                // The strict comparison keeps the first of equal top scores: for scores 0.4, 0.9
                // and 0.9 the first 0.9 family wins, and if no score exceeds the starting
                // threshold the placeholder becomes empty.
                if (malwareClassification.getScore() > d) {
                    d = malwareClassification.getScore();
                    str2 = malwareClassification.getFamily().name();
                    int i15 = phase;
                    int i16 = (i15 ^ 1) + ((i15 & 1) << 1);
                    cursor = i16 % 128;
                }
            }
            str = str.replace("[malware_classification]", str2);
        }
        if (str.contains("[ziap_name]")) {
            int i17 = phase;
            int i18 = (i17 & 33) + (i17 | 33);
            cursor = i18 % 128;
            boolean z6 = i18 % 2 != 0;
            str = str.replace("[ziap_name]", deviceName);
            if (z6) {
                Object[] obj3 = null;
                int length3 = obj3.length;
            }
        }
        boolean contains = str.contains("zIPS");
        if (contains) {
            int i19 = phase;
            int i20 = ((i19 | 115) << 1) - (i19 ^ 115);
            cursor = i20 % 128;
            boolean z7 = i20 % 2 != 0;
            // Runs after the placeholder passes above, so every occurrence of this literal,
            // including one inside an inserted value, becomes the app name.
            str = str.replace("zIPS", deviceName);
            if (z7) {
                Object[] obj4 = null;
                int length4 = obj4.length;
            }
        }
        if (str.contains("[wifi_ssid]")) {
            str = str.replace("[wifi_ssid]", threat.getSSID());
        }
        if (str.contains("[date]")) {
            // Date(long) treats the attack time as milliseconds since the epoch, and toString
            // formats it in the default time zone.
            str = str.replace("[date]", new Date(threat.getAttackTime()).toString());
        }
        if (str.contains("[ip]")) {
            boolean z8 = threat.threatInternalId == ZipsZcloud.threat_type.GATEWAY_CHANGE.getNumber();
            // Gateway, DNS and proxy change threats show the configured IP after the change, and
            // every other threat shows the attacker IP.
            if (z8 || threat.threatInternalId == ZipsZcloud.threat_type.DNS_CHANGE.getNumber()) {
                str = str.replace("[ip]", threat.getConfIpAfter());
            } else {
                int i45 = cursor;
                int i46 = (i45 & 103) + (i45 | 103);
                phase = i46 % 128;
                boolean z10 = i46 % 2 == 0;
                int i21 = threat.threatInternalId;
                if (z10) {
                    int number = ZipsZcloud.threat_type.PROXY_CHANGE.getNumber();
                    int i47 = 84 / 0;
                    if (i21 == number) {
                        str = str.replace("[ip]", threat.getConfIpAfter());
                    } else {
                        str = str.replace("[ip]", threat.getAttackerIP());
                    }
                } else if (i21 == ZipsZcloud.threat_type.PROXY_CHANGE.getNumber()) {
                    str = str.replace("[ip]", threat.getConfIpAfter());
                } else {
                    str = str.replace("[ip]", threat.getAttackerIP());
                }
            }
        }
        if (str.contains("[system_process_name]")) {
            str = str.replace("[system_process_name]", threat.getProcessName());
        }
        if (str.contains("[app_name]")) {
            int i22 = cursor + 3;
            phase = i22 % 128;
            int i23 = i22 % 2;
            str = str.replace("[app_name]", threat.getAppName());
            int i24 = cursor + 63;
            phase = i24 % 128;
            int i25 = i24 % 2;
        }
        if (str.contains("[os_version]")) {
            int i26 = phase;
            int i27 = (i26 & 11) + (i26 | 11);
            cursor = i27 % 128;
            str = str.replace("[os_version]", threat.getOsVersion());
            // With an empty OS version, every "()" in the whole string is removed, so "OS
            // ([os_version])" becomes "OS ".
            if (TextUtils.isEmpty(threat.getOsVersion())) {
                str = str.replace("()", "");
            }
        }
        if (str.contains("[host_app_name]")) {
            int i28 = phase;
            int i29 = (i28 + 44) - 1;
            cursor = i29 % 128;
            boolean z12 = i29 % 2 != 0;
            try {
                // Uses the label from PackageManager; if loading it throws, the earlier app_name
                // value, or the empty string, is inserted instead.
                deviceName = applicationContext.getApplicationInfo().loadLabel(applicationContext.getPackageManager()).toString();
                str = str.replace("[host_app_name]", deviceName);
            } catch (Exception e) {
                str = str.replace("[host_app_name]", deviceName);
            }
        }
        if (str.contains("[malicious_url]")) {
            str = str.replace("[malicious_url]", threat.getMaliciousUrl());
        }
        if (str.contains("[nearby_ssids]")) {
            int i30 = cursor;
            int i31 = ((i30 | 77) << 1) - (i30 ^ 77);
            phase = i31 % 128;
            boolean z13 = i31 % 2 == 0;
            str = str.replace("[nearby_ssids]", threat.getDangerZoneNearbyNetwork());
            if (z13) {
                Object[] obj7 = null;
                int length7 = obj7.length;
            }
        }
        if (str.contains("[blocked_domain]")) {
            int i32 = phase + 119;
            cursor = i32 % 128;
            str = str.replace("[blocked_domain]", threat.getBlockedDomain());
            int i33 = phase + 99;
            cursor = i33 % 128;
            int i34 = i33 % 2;
        }
        if (str.contains("[sideloaded_developer]")) {
            int i35 = phase + 81;
            cursor = i35 % 128;
            str = str.replace("[sideloaded_developer]", threat.getSideloadedAppDeveloper());
            if (i35 % 2 != 0) {
                Object[] obj9 = null;
                int length9 = obj9.length;
            }
        }
        if (str.contains("[sideloaded_app]")) {
            str = str.replace("[sideloaded_app]", threat.getSideloadedAppName());
        }
        if (str.contains("[sideloaded_package]")) {
            int i36 = cursor;
            int i37 = ((i36 | 89) << 1) - (i36 ^ 89);
            phase = i37 % 128;
            boolean z15 = i37 % 2 == 0;
            str = str.replace("[sideloaded_package]", threat.getPackageName());
            if (z15) {
                Object[] obj10 = null;
                int length10 = obj10.length;
            }
        }
        // Replace [[key]] placeholders with values from the dynamic forensic JSON.
        while (true) {
            try {
                // Each pass replaces only the first [[key]] match and then searches again; the
                // loop stops when no "[[" remains or no name made of letters, underscores and
                // hyphens matches, so "[[1]]" is left in place.
                if (str.contains("[[")) {
                    int i38 = phase + 51;
                    cursor = i38 % 128;
                    int i39 = i38 % 2;
                    Matcher matcher = Pattern.compile("\\[\\[[a-zA-Z_-]+]]").matcher(str);
                    if (matcher.find()) {
                        String group = matcher.group();
                        // Strips the brackets from the match, so "[[port]]" becomes the key
                        // "port".
                        String replaceAll = group.replaceAll("\\[\\[", "").replaceAll("]]", "");
                        // The JSON is parsed again on every pass, and a missing key gives null,
                        // which becomes "??"; with {"port":8080}, "Port [[port]]" becomes "Port
                        // 8080".
                        Object opt = new JSONObject(threat.getDynamicForensicJson()).opt(replaceAll);
                        if (opt == null) {
                            opt = "??";
                        }
                        // quoteReplacement makes any $ or \ in the value appear literally instead
                        // of being read as group references.
                        str = matcher.replaceFirst(Matcher.quoteReplacement(opt.toString()));
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            } catch (Exception unused2) {
                // Any failure, such as forensic JSON that cannot be parsed, returns the text with
                // whatever replacements were already made.
                return str;
            }
        }
        int i40 = cursor;
        int i41 = (i40 + 124) - 1;
        phase = i41 % 128;
        int i42 = i41 % 2;
        return str;
    }
}
