package com.prinevia.zdetection.threats;

import android.text.TextUtils;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.knox.KnoxManager;
import com.prinevia.zdetection.utils.ApkUtil;
import com.prinevia.zlog.ZLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps every reported threat once per type and resolved path, and sorts the reportable ones into
 * one of four category lists.
 */
public class AppThreatClassification {
  private static final String TAG = "AppThreatClassification";
  private Map<String, Threat> malwareList; // The threat list
  private List<Threat> installedMalware; // Installed malware threats
  private List<Threat> downloadedMalware; // Downloaded malware threats
  private List<Threat> installedSideloaded; // Sideloaded threats
  private List<Threat> installedOoc; // OOC apps

  /** Constructor. Initializes AppThreatClassification. */
  AppThreatClassification() {
    malwareList = new HashMap<>();
    installedMalware = new ArrayList<>();
    downloadedMalware = new ArrayList<>();
    installedSideloaded = new ArrayList<>();
    installedOoc = new ArrayList<>();
  }

  /**
   * Returns the downloaded malware active threats.
   *
   * @return The downloaded malware active threats
   */
  private List<Threat> getActiveDownloadedMalware() {
    List<Threat> activeThreats = new ArrayList<>();
    // Only IMPORTANT and CRITICAL threats count as active; any other severity is left out. The
    // result lists IMPORTANT entries before CRITICAL ones.
    activeThreats.addAll(getThreatsBySeverity(downloadedMalware, ThreatSeverity.IMPORTANT));
    activeThreats.addAll(getThreatsBySeverity(downloadedMalware, ThreatSeverity.CRITICAL));

    // Return the active threats
    return activeThreats;
  }

  /**
   * Returns the installed malware active threats.
   *
   * @return The installed malware active threats
   */
  private List<Threat> getActiveInstalledMalware() {
    List<Threat> activeThreats = new ArrayList<>();
    activeThreats.addAll(getThreatsBySeverity(installedMalware, ThreatSeverity.IMPORTANT));
    activeThreats.addAll(getThreatsBySeverity(installedMalware, ThreatSeverity.CRITICAL));

    // Return the active threats
    return activeThreats;
  }

  /**
   * The active installed OOC apps.
   *
   * @return The installed OOC active threats
   */
  private List<Threat> getActiveInstalledOoc() {
    List<Threat> activeThreats = new ArrayList<>();
    activeThreats.addAll(getThreatsBySeverity(installedOoc, ThreatSeverity.IMPORTANT));
    activeThreats.addAll(getThreatsBySeverity(installedOoc, ThreatSeverity.CRITICAL));

    // Return the active threats
    return activeThreats;
  }

  /**
   * Returns the installed sideloaded active threats.
   *
   * @return The installed sideloaded active threats
   */
  private List<Threat> getActiveInstalledSideLoaded() {
    List<Threat> activeThreats = new ArrayList<>();
    activeThreats.addAll(getThreatsBySeverity(installedSideloaded, ThreatSeverity.IMPORTANT));
    activeThreats.addAll(getThreatsBySeverity(installedSideloaded, ThreatSeverity.CRITICAL));

    // Return the active threats
    return activeThreats;
  }

  /**
   * Returns an array list containing the threats matching the specified severity.
   *
   * @param threatList Threat list to traverse
   * @param severity Severity to filter
   * @return Threats containing only threats with the specified severity
   */
  private List<Threat> getThreatsBySeverity(List<Threat> threatList, ThreatSeverity severity) {
    List<Threat> filteredThreats = new ArrayList<>();

    // Traverse threat list and filter
    for (Threat threat : threatList) {
      // Compare severity
      if (threat.getThreatSeverity() == severity) {
        // Add to the list
        filteredThreats.add(threat);
      }
    }

    // Return
    return filteredThreats;
  }

  /**
   * Logs an info message.
   *
   * @param message Message to print
   * @param arguments Optional arguments
   */
  private static void info(String message, Object... arguments) {
    ZLog.i(TAG + ": " + message, arguments);
  }

  /**
   * Sideloaded application predicate.
   *
   * @param threat The threat
   * @return true if the threat is a sideloaded application
   */
  private boolean isAppSideloaded(Threat threat) {
    return threat.getThreatType() == ThreatType.SIDELOADED_APP;
  }

  /**
   * Malware downloaded predicate.
   *
   * @param threat The threat
   * @return true if the threat is found in a downloads location
   */
  private boolean isMalwareDownloaded(Threat threat) {
    return threat.getThreatType() == ThreatType.APK_SUSPECTED
        && ApkUtil.isInDownloadDirectory(threat.getMalwarePath());
  }

  /**
   * Malware installed predicate.
   *
   * @param threat The threat
   * @return true if the threat is installed
   */
  private boolean isMalwareInstalled(Threat threat) {
    return threat.getThreatType() == ThreatType.APK_SUSPECTED
        && ApkUtil.isInDataDirectory(threat.getMalwarePath());
  }

  /**
   * OOC application predicate.
   *
   * @param threat The threat
   * @return true if the threat is an out of compliance application
   */
  private boolean isOocApp(Threat threat) {
    return threat.getThreatType() == ThreatType.OUT_OF_COMPLIANCE_APP;
  }

  /**
   * Adds a threat to the manager.
   *
   * @param threat Threat to be analyzed
   */
  void addThreat(Threat threat) {
    String packageName = threat.getPackageName();
    boolean isInstalledMalware = isMalwareInstalled(threat);
    boolean isDownloadedMalware = isMalwareDownloaded(threat);
    boolean isSideloadedApp = isAppSideloaded(threat);
    boolean isOoc = isOocApp(threat);

    // Resolve the path: malware path, then APK path of the package, then file path
    String appPath = threat.getMalwarePath();
    if (TextUtils.isEmpty(appPath)) {
      appPath = ApkUtil.getApkPath(packageName);
    }
    if (TextUtils.isEmpty(appPath)) {
      appPath = threat.getFilePath();
    }

    // Create the unique key for this threat
    String key = "key:" + threat.getThreatType() + "-" + appPath;

    // Determine if the existing threat is newest
    Threat previousThreat = malwareList.get(key);

    // An equal or older attack time keeps the stored threat. The newer threat is then neither
    // stored nor added to a category list.
    if (previousThreat != null && previousThreat.getAttackTime() >= threat.getAttackTime()) {
      return;
    }

    // Add threat or update existing
    malwareList.put(key, threat);
    if (previousThreat != null) {
      downloadedMalware.remove(previousThreat);
      installedMalware.remove(previousThreat);
      installedSideloaded.remove(previousThreat);
      installedOoc.remove(previousThreat);
    }

    // Add to the correct threat list
    List<Threat> threatList;
    // Downloaded malware is checked before the Knox state, so a package disabled in Knox does not
    // hide a downloaded APK.
    if (isDownloadedMalware) {
      threatList = downloadedMalware;
    } else {
      // A threat that fits no category, such as suspected malware outside the data and download
      // directories, stays in the map but is never active.
      if (!isInstalledMalware && !isSideloadedApp && !isOoc) {
        // Not active threat
        return;
      }

      if (KnoxManager.isActivated(ZDetectionInternal.getAppContext())
          && !KnoxManager.getApplicationStateEnabled(ZDetectionInternal.getAppContext(), packageName)) {
        // Not active threat - Knox has this package disabled
        return;
      }

      // The checks run in this order, so each threat goes into exactly one list.
      if (isInstalledMalware) {
        threatList = installedMalware;
      } else if (isSideloadedApp) {
        threatList = installedSideloaded;
      } else {
        threatList = installedOoc;
      }
    }

    // Add threat
    threatList.add(threat);
  }

  /**
   * Determines if the threats are equal.
   *
   * @param other The comparing threats
   * @return true if the threats are equal
   */
  public boolean equals(AppThreatClassification other) {
    // This overloads rather than overrides Object.equals, so collections and hash lookups do not
    // use it. Only the keyed map is compared, and a null argument throws NullPointerException.
    if (this == other) {
      return true;
    }
    return malwareList.equals(other.malwareList);
  }

  /**
   * Get all active threats.
   *
   * @return Active threats.
   */
  public Collection<Threat> getActiveThreats() {
    // Create a new list containing all active threats
    List<Threat> activeThreats = new ArrayList<>();
    // The combined list runs in this order: downloaded, installed malware, sideloaded, then
    // out-of-compliance. Mitigated threats are not filtered out here.
    activeThreats.addAll(getActiveDownloadedMalware());
    activeThreats.addAll(getActiveInstalledMalware());
    activeThreats.addAll(getActiveInstalledSideLoaded());
    activeThreats.addAll(getActiveInstalledOoc());

    // Return the active threats
    return activeThreats;
  }

  /**
   * Get all active threats of the specified severity.
   *
   * @param severity Desired severity
   * @return Active threats matching the specified severity.
   */
  public List<Threat> getActiveThreats(ThreatSeverity severity) {
    // Create a new list containing all active threats
    List<Threat> activeThreats = new ArrayList<>();

    // Traverse active threats
    Iterator<Threat> iterator = getActiveThreats().iterator();
    while (iterator.hasNext()) {
      Threat currentThreat = iterator.next();
      // Check the severity
      if (currentThreat.getThreatSeverity() == severity) {
        // Add to the list
        activeThreats.add(currentThreat);
      }
    }

    // Return the active threats
    return activeThreats;
  }

  /**
   * Get all downloaded malware.
   *
   * @return List of files
   */
  public List<File> getDownloadedMalware() {
    // Create a list of files from the detected threats
    List<File> files = new ArrayList<>();

    // Create a list of unique items
    List<String> threatList = new ArrayList<>();

    // Filter downloaded malware
    for (Threat threat : downloadedMalware) {
      // Mitigated threats are skipped here, unlike in getActiveThreats.
      if (threat.isMitigated()) {
        continue;
      }

      // If not already on the list
      String malwarePath = threat.getMalwarePath();
      // Several threats can point to the same file, so paths are deduplicated. The linear contains
      // makes this quadratic in the list size.
      if (!threatList.contains(malwarePath)) {
        threatList.add(malwarePath);

        // Add the file
        files.add(new File(malwarePath));
      }
    }

    // Return the file list
    return files;
  }

  /**
   * Get all installed malware.
   *
   * @return List of packages
   */
  public List<String> getInstalledMalware() {
    // Create a list of packages from the detected threats
    List<String> packages = new ArrayList<>();

    // Filter installed malware
    for (Threat threat : installedMalware) {
      if (threat.isMitigated()) {
        continue;
      }

      // If not already on the list
      String packageName = threat.getPackageName();
      // Different threat keys can share a package name, so each name is listed once.
      if (!packages.contains(packageName)) {
        packages.add(packageName);
      }
    }

    // Return the package list
    return packages;
  }

  /**
   * Get all installed sideloaded.
   *
   * @return List of packages
   */
  public List<String> getInstalledSideLoaded() {
    // Create a list of packages from the detected threats
    List<String> packages = new ArrayList<>();

    // Filter installed sideloaded
    for (Threat threat : installedSideloaded) {
      if (threat.isMitigated()) {
        continue;
      }

      // If not already on the list
      String packageName = threat.getPackageName();
      // Each package name is listed once, even if several threats name it.
      if (!packages.contains(packageName)) {
        packages.add(packageName);
      }
    }

    // Return the package list
    return packages;
  }

  /**
   * Get all threats.
   *
   * @return Collection of threats. The elements in the collection are not guaranteed to be in
   *     particular order.
   */
  public Collection<Threat> getThreats() {
    // Return the threats
    return malwareList.values();
  }

  /**
   * Returns if there are active critical threats or not.
   *
   * @return true if there are critical active threats. False otherwise.
   */
  public boolean hasActiveCriticalThreat() {
    // This rebuilds every active list on each call.
    return hasActiveThreat(ThreatSeverity.CRITICAL);
  }

  /**
   * Returns if there are active threats or not.
   *
   * @param severity Severity of the requested active threats.
   * @return true if there are active threats for the specified severity. False otherwise.
   */
  public boolean hasActiveThreat(ThreatSeverity severity) {
    // An empty result gives false.
    return getActiveThreats(severity).size() > 0;
  }
}
