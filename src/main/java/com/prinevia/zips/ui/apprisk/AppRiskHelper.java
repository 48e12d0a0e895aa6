/*
 * Builds a per-package index of unmitigated app threats once, at construction, and uses it to turn
 * AppRisk records into display data: risk levels, icons, labels, descriptions and names.
 * Construction also stores the severity configured for the suspected-APK, sideloaded and
 * out-of-compliance threat types, so an existing instance does not see later severity changes. The
 * malicious, out-of-compliance and sideloaded checks all go through findThreat. getOverallLevel
 * and getRiskDescription combine those checks with the AppRisk's own privacy and security levels.
 */
package com.prinevia.zips.ui.apprisk;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.apprisk.AppRisk;
import com.prinevia.zdetection.api.v1.apprisk.AppRiskLevel;
import com.prinevia.zdetection.api.v1.enums.MalwareClassification;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.ApkUtil;
import com.prinevia.zdetection.utils.ZipsStatistics;

import gov.nyc.zips.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class AppRiskHelper {
    /**
     * Maps a package name to its unmitigated threats, in the order ThreatUtil returned them. A
     * package with no such threat has no key.
     */
    private HashMap<String, List<Threat>> threatsByPackage = new HashMap<>();
    /**
     * Holds severities for three threat types, read once in the constructor and never refreshed.
     */
    private HashMap<ThreatType, ThreatSeverity> severityByType = new HashMap<>();

    AppRiskHelper() {
        //Skip threats already mitigated
        List<Threat> threats = ThreatUtil.getAllAppThreats();
        for (Threat threat : threats) {
            // Mitigated threats are dropped here, so none of the queries below ever see them.
            if ( threat.isMitigated() )
                continue;

            String packageName = threat.getPackageName();
            List<Threat> appThreats = threatsByPackage.get(packageName);
            if (appThreats== null)
                appThreats= new ArrayList<>();

            appThreats.add(threat);

            // Putting back an existing list only stores the same reference again. The put matters
            // when a new list was just created.
            threatsByPackage.put(packageName, appThreats);
        }

        severityByType.put(ThreatType.APK_SUSPECTED, ZDetectionInternal.getThreatSeverity(ThreatType.APK_SUSPECTED));
        severityByType.put(ThreatType.SIDELOADED_APP, ZDetectionInternal.getThreatSeverity(ThreatType.SIDELOADED_APP));
        severityByType.put(ThreatType.OUT_OF_COMPLIANCE_APP, ZDetectionInternal.getThreatSeverity(ThreatType.OUT_OF_COMPLIANCE_APP));
    }

    /**
     * A null side yields the other side, and two nulls yield UNKNOWN.
     */
    private AppRiskLevel maxLevel(AppRiskLevel first, AppRiskLevel second) {
        if (first  == null && second == null)
            return AppRiskLevel.UNKNOWN;

        if (first  == null)
            return second;

        if (second  == null)
            return first;

        // The higher enum declaration position wins, so the result is always one of the two
        // arguments and depends on the order of AppRiskLevel's constants.
        int pos = Math.max(first.ordinal(), second.ordinal());

        AppRiskLevel levels[] = AppRiskLevel.values();

        return levels[pos];
    }

    /**
     * CRITICAL maps to HIGH, IMPORTANT to MEDIUM, and LOW or HIDDEN to LOW. Any other severity,
     * including null, gives UNKNOWN.
     */
    private AppRiskLevel levelFromSeverity(ThreatSeverity severity) {
        if (severity == ThreatSeverity.CRITICAL)
            return AppRiskLevel.HIGH;
        if (severity == ThreatSeverity.IMPORTANT)
            return AppRiskLevel.MEDIUM;
        if (severity == ThreatSeverity.LOW || severity == ThreatSeverity.HIDDEN)
            return AppRiskLevel.LOW;

        return AppRiskLevel.UNKNOWN;
    }

    int getRiskCircleIcon(AppRiskLevel level) {
        // TRUSTED shares the safe icon with LOW. UNKNOWN and null fall through to the unknown
        // icon.
        if (level == AppRiskLevel.LOW || level == AppRiskLevel.TRUSTED)
            return R.drawable.safe_circle;
        else if (level == AppRiskLevel.MEDIUM)
            return R.drawable.elevated_circle;
        else if (level == AppRiskLevel.HIGH)
            return R.drawable.critical_circle;
        else
            return R.drawable.unknown_circle;
    }

    /**
     * Returns the first indexed threat of the given type for the risk's package, or null when the
     * package has no threats or none of that type.
     */
    Threat findThreat (AppRisk risk, ThreatType type) {
        if (threatsByPackage.containsKey(risk.getPackageName())) {
            List<Threat> appThreats = threatsByPackage.get(risk.getPackageName());
            if (appThreats == null)
                return null;

            for (Threat threat : appThreats) {
                if (threat.getThreatType() == type)
                    return threat;
            }
        }
        return null;
    }

    /**
     * Checks run in a fixed precedence: out-of-compliance text alone, then empty for trusted, then
     * the malicious text with an optional family, and otherwise sideloaded and concern texts
     * joined by commas.
     */
    String getRiskDescription(Context context, AppRisk risk) {
        String text = "";

        if (isOutOfCompliance(risk)) {
            return context.getString(R.string.out_of_compliance_app);
        }
        else if (isTrusted(risk)) {
            return "";
        }
        else if (isMalicious(risk)) {
            text = context.getString(R.string.malicious_app);

            double maxScore = 0.0;
            String familyName = "";

            // isMalicious has just found an APK_SUSPECTED threat, so the threat is non-null here.
            Threat threat = findThreat(risk, ThreatType.APK_SUSPECTED);

            // Use the family of the highest-scoring classification
            for (MalwareClassification classification : threat.getMalwareClassifications()) {
                // Strict greater-than keeps the first of equal top scores, and a score of zero or
                // less never sets a family.
                if ( classification.getScore() > maxScore) {
                    maxScore = classification.getScore();
                    familyName = classification.getFamily().name();
                }
            }

            // An empty or generic family adds nothing beyond the malicious label.
            if (TextUtils.isEmpty(familyName) || TextUtils.equals(familyName, MalwareClassification.Family.GENERIC_MALWARE.name()))
                return text;

            return text + " - " + familyName;
        }
        else {
            if (isSideloaded(risk))
                text = context.getString(R.string.sideloaded_app);

            // Concerns are only considered when either score is positive. For example, a
            // sideloaded app with HIGH security risk and LOW privacy risk gives the sideloaded
            // text, a comma, then the security-concerns text.
            if (risk.getPrivacyScore() > 0 || risk.getSecurityScore() > 0) {
                if (risk.getSecurityRisk() == AppRiskLevel.HIGH || risk.getSecurityRisk() == AppRiskLevel.MEDIUM) {
                    if (text.length() > 0)
                        text += ", ";

                    text += context.getString(R.string.apprisk_security_concerns);
                }

                if (risk.getPrivacyRisk() == AppRiskLevel.HIGH || risk.getPrivacyRisk() == AppRiskLevel.MEDIUM) {
                    if (text.length() > 0)
                        text += ", ";

                    text += context.getString(R.string.apprisk_privacy_concerns);
                }
            }
        }

        return text;
    }

    String getLevelLabel(Context context, AppRiskLevel level) {
        // Any level other than the four named ones, including UNKNOWN and null, maps to the
        // unknown string.
        return context.getString(level == AppRiskLevel.LOW? R.string.apprisk_low_status : level == AppRiskLevel.MEDIUM? R.string.apprisk_medium_status : level == AppRiskLevel.HIGH? R.string.apprisk_high_status : level == AppRiskLevel.TRUSTED? R.string.apprisk_trusted_app : R.string.unknown);
    }

    /**
     * Returns the indexed list itself rather than a copy, so changes a caller makes to it change
     * the index. An unknown package gets a fresh empty list.
     */
    List<Threat> getThreats(AppRisk risk) {
        if (threatsByPackage.containsKey(risk.getPackageName())) {
            List<Threat> appThreats = threatsByPackage.get(risk.getPackageName());
            if (appThreats == null)
                return new ArrayList<>();

            return appThreats;
        }

        return new ArrayList<>();
    }

    int getDashboardIcon (AppRiskLevel level) {
        // Unlike getRiskCircleIcon, unknown levels use the help icon here.
        if (level == AppRiskLevel.TRUSTED)
            return R.drawable.dashboard_icon_safe;
        if (level == AppRiskLevel.LOW)
            return R.drawable.dashboard_icon_safe;
        else if (level == AppRiskLevel.MEDIUM)
            return R.drawable.dashboard_icon_elevated;
        else if (level == AppRiskLevel.HIGH)
            return R.drawable.dashboard_icon_critical;
        else
            return R.drawable.ic_help;
    }

    /**
     * When no threat of the type exists, the result is LOW rather than UNKNOWN. A threat whose
     * severity is unmapped gives UNKNOWN.
     */
    AppRiskLevel getThreatLevel(AppRisk risk, ThreatType type) {
        Threat threat = findThreat(risk, type);
        if (threat != null){
            return levelFromSeverity(threat.getThreatSeverity());
        }

        return AppRiskLevel.LOW;
    }

    /**
     * Name sources in order: the installed app's label, then a name taken from the first download
     * threat, then the stored app label, then the package name.
     */
    String getDisplayName(AppRisk risk) {
        if (isInstalled(risk)) {
            return ApkUtil.getApkLabel(risk.getPackageName());
        }

        if (hasDownloadThreat(risk)) {
            List<Threat> threats = getDownloadThreats(risk);
            Threat threat = threats.get(0);

            String name = "";

            // A dotted malware name wins even when the path has slashes. For example, the name
            // a.b.C yields C.
            if (threat.getMalwareName().contains(".")) {
                String [] levels = threat.getMalwareName().split("\\.");
                if (levels.length > 0) {
                    name = levels[levels.length-1];
                }
            }
            else if (threat.getMalwarePath().contains("/")) {
                String [] levels = threat.getMalwarePath().split("/");
                if (levels.length > 0) {
                    name = levels[levels.length-1];
                }
            }

            // If the download branch finds no name, the stored app label is skipped and the
            // package name is returned.
            if (!TextUtils.isEmpty(name)) {
                return name;
            }
        }
        else if (!TextUtils.isEmpty(risk.getAppLabel())) {
            return risk.getAppLabel();
        }

        return risk.getPackageName();
    }

    /**
     * Keeps, in the same order, only the threats whose malware path lies in the download
     * directory.
     */
    List<Threat> getDownloadThreats(AppRisk risk) {
        List<Threat> downloadThreats = new ArrayList<>();
        List<Threat> threats = getThreats(risk);

        for (Threat threat : threats) {
            if (ApkUtil.isInDownloadDirectory(threat.getMalwarePath())) {
                downloadThreats.add(threat);
            }
        }

        return downloadThreats;
    }

    /**
     * Starts from the higher of the privacy and security levels, then raises it by the stored
     * severity of each matching threat type. Malicious takes precedence over out-of-compliance,
     * and sideloaded applies in either case.
     */
    AppRiskLevel getOverallLevel(AppRisk risk) {
        AppRiskLevel overall = maxLevel(risk.getPrivacyRisk(), risk.getSecurityRisk());
        if (isMalicious(risk)) {
            overall = maxLevel(overall, levelFromSeverity(severityByType.get(ThreatType.APK_SUSPECTED)));
        }
        else if (isOutOfCompliance(risk)) {
            overall = maxLevel(overall, levelFromSeverity(severityByType.get(ThreatType.OUT_OF_COMPLIANCE_APP)));
        }

        if (isSideloaded(risk)) {
            overall = maxLevel(overall, levelFromSeverity(severityByType.get(ThreatType.SIDELOADED_APP)));
        }

        // An unknown level counts as low once the malware data is available
        boolean malwareDataReady = ZipsStatistics.getLStat("STAT_MALWARE_DATE") > 0
                || ZipsStatistics.getLStat("STAT_MALWARE_PERCENT") == 100;
        // levelFromSeverity(LOW) is LOW, so UNKNOWN becomes LOW once either statistic shows
        // malware data. Any other level is left unchanged.
        if (malwareDataReady && overall == AppRiskLevel.UNKNOWN)
            overall = levelFromSeverity(ThreatSeverity.LOW);

        return overall;
    }


    /**
     * Both sub-levels must be TRUSTED. One trusted side alone does not count.
     */
    boolean isTrusted(AppRisk risk) {
        return ( risk.getSecurityRisk()== AppRiskLevel.TRUSTED && risk.getPrivacyRisk()== AppRiskLevel.TRUSTED );
    }

    /**
     * Same test as getDownloadThreats, but it stops at the first match instead of building a list.
     */
    boolean hasDownloadThreat(AppRisk risk) {
        List<Threat> threats = getThreats(risk);
        for (Threat threat : threats)
            if ( ApkUtil.isInDownloadDirectory(threat.getMalwarePath()) )
                return true;

        return false;
    }

    boolean isInstalled(AppRisk risk) {
        return ApkUtil.isPackageInstalled(risk.getPackageName());
    }

    /**
     * Each of these three checks is true when at least one unmitigated threat of its type was
     * indexed at construction.
     */
    boolean isMalicious(AppRisk risk) {
        return findThreat(risk, ThreatType.APK_SUSPECTED) != null;
    }

    boolean isOutOfCompliance(AppRisk risk) {
        return findThreat(risk, ThreatType.OUT_OF_COMPLIANCE_APP) != null;
    }

    boolean isSideloaded(AppRisk risk) {
        return findThreat(risk, ThreatType.SIDELOADED_APP) != null;
    }

}
