package com.prinevia.zdetection.threats;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.db.model.Threat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HostThreatClassification {
    private static Boolean isStageFrightVulnerable;
    private boolean isDeveloperMode = false;
    private boolean thirdPartyApps = false;
    private boolean isRooted = false;
    private boolean isCompromised = false;
    private boolean hasActiveCriticalThreat = false;
    private boolean hasActiveElevatedThreat = false;
    private boolean isAdbEnabled = false;
    /**
     * Encryption, app verification and passcode start as true. They are reported as enabled unless
     * a setter turns them off.
     */
    private boolean isEncryptedEnabled = true;
    private boolean isVerifiedAppsEnabled = true;
    private boolean isPasscodeEnabled = true;
    private boolean isOSVulnerable = false;

    private boolean isOSNonupgradableAndVulnerable = false;

    private boolean isBlueBorneVulnerable = false;

    private List<Threat> allThreats = new ArrayList<>();
    private Map<ThreatType, Threat> activeThreats = new HashMap<>();

    /**
     * Class constructor
     */
    HostThreatClassification() {
    }


    /**
     * Calling this method allows to add a specific threat
     *
     * @param threat   the threat to add
     * @param isActive boolean describing if the threat is active
     */
    protected void addThreat(Threat threat, boolean isActive) {

        // Create list of all threats detected
        allThreats.add(threat);

        // Inactive threats go into the full list only. They never appear in the active map and
        // never set the severity flags.
        if (!isActive) {
            return;
        }

        // get active threats and compare the timestamps to most recent
        Threat existingThreat = activeThreats.get(threat.getThreatType());
        // Only the newest active threat is kept per ThreatType. A threat with the same attack time
        // as the stored one does not replace it and returns here, so it cannot raise the severity
        // flags below.
        if (existingThreat == null || threat.getAttackTime() > existingThreat.getAttackTime()) {
            activeThreats.put(threat.getThreatType(), threat);
        } else {
            return;
        }

        // classify threat

        if (threat.getThreatSeverity() == ThreatSeverity.CRITICAL) {
            // The severity flags are only ever set, never cleared. If a newer, lower-severity
            // threat of the same type later replaces a critical one, hasActiveCriticalThreat stays
            // true.
            hasActiveCriticalThreat = true;

        } else if (threat.getThreatSeverity() == ThreatSeverity.IMPORTANT) {
            hasActiveElevatedThreat = true;

        }
    }

    /**
     * This takes a HostThreatClassification rather than Object, so it overloads equals instead of
     * overriding it. Collections and Object-typed comparisons will not call it. A null argument
     * throws NullPointerException.
     */
    public boolean equals(HostThreatClassification obj) {
        if (this == obj) return true;
        // Equality depends only on the full threat list, compared element by element in insertion
        // order. Flags and active threats are ignored, and duplicate adds make otherwise matching
        // objects unequal.
        return allThreats.equals(obj.allThreats);
    }

    /**
     * @param severity ThreatSeverity
     * @return List<Threat> Returns a list of active threats with the given severity
     */
    public List<Threat> getActiveThreats(ThreatSeverity severity) {
        // A new list is built on each call. Its order follows HashMap iteration over threat types,
        // which is not insertion order. It is empty when no active threat has this severity.
        List<Threat> threatList = new ArrayList<>();
        for (Threat threat : getActiveThreats()) {
            if (threat.getThreatSeverity() != severity) {
                continue;
            }

            threatList.add(threat);
        }

        return threatList;
    }

    /**
     * @return Collection<Threat> Returns a list of active threats
     */
    public Collection<Threat> getActiveThreats() {
        // This is the live values view of the map, not a copy. Later addThreat calls show through
        // it, and removing from it removes from the map.
        return activeThreats.values();
    }

    /**
     * Calling this method allows to retrieve a list of threats
     *
     * @return List<Threat> A list containing the threats
     */
    public List<Threat> getThreats() {
        // The internal list itself is returned, so caller changes alter this object's state and
        // its equals result.
        return allThreats;
    }

    /**
     * Calling this method allows to check if system has any active critical
     * threat(s)
     *
     * @return boolean The active status of critical threat
     */
    public boolean hasActiveCriticalThreat() {
        return hasActiveCriticalThreat;
    }

    /**
     * Calling this method allows to check if system has any active elevated
     * threat(s)
     *
     * @return boolean The active status of elevated threat
     */
    public boolean hasActiveElevatedThreat() {
        return hasActiveElevatedThreat;
    }

    /**
     * <p>
     * This method will return if ADB is enabled on the mobile device.
     *
     * @return boolean Return state of ADB on the mobile device
     */
    public boolean isAdbEnabled() {
        return isAdbEnabled;
    }

    /**
     * <p>
     * This method will return if mobile device is vulnerable to a BlueBorne attack
     *
     * @return boolean Return if the device vulnerable to BlueBorne attack
     */
    public boolean isBlueBorneVulnerable() {
        return isBlueBorneVulnerable;
    }

    /**
     * Calling this method allows to check if system is compromised or in an
     * elevated state
     *
     * @return boolean The compromised status of system
     */
    public boolean isCompromised() {
        // return if the system is compromised
        return isCompromised;
    }

    /**
     * Calling this method allows to check if Developer Mode is enabled or
     * disabled
     *
     * @return boolean The developer mode status of system
     */
    public boolean isDeveloperMode() {
        // return if the device is in the developer mode
        return isDeveloperMode;
    }

    /**
     * This method will return if data encryption is enabled on the mobile device.
     *
     * @return boolean Return state of encrypted data on the mobile device
     */
    public boolean isEncryptedEnabled() {
        return isEncryptedEnabled;
    }


    /**
     * This method will return if mobile device is vulnerable to an OS attack and no update is available.
     *
     * @return boolean true if the OS is vulnerable and the device cannot be updated.
     */
    public boolean isOSNonupgradableAndVulnerable() {
        return isOSNonupgradableAndVulnerable;
    }

    /**
     * This method will return if mobile device is vulnerable to an OS attack.
     *
     * @return boolean true if the OS is vulnerable.
     */
    public boolean isOSVulnerable() {
        return isOSVulnerable;
    }

    /**
     * This method will return if a passcode is enabled for the mobile device.
     *
     * @return boolean Return state of device passcode on the mobile device.
     */
    public boolean isPasscodeEnabled() {
        return isPasscodeEnabled;
    }


    /**
     * Calling this method allows to check if system is rooted or jail broken
     *
     * @return boolean The rooted status of system
     */
    public boolean isRooted() {
        // return if the system is rooted
        return isRooted;
    }

    /**
     * Calling this method allows to check if system is vulnerable to StageFright
     *
     * @return boolean The StageFright vulnerability status of system
     * @deprecated Disabled. Return always false.
     */
    @Deprecated
    public boolean isStageFrightVulnerable() {
        // disabled
        return false;
    }

    /**
     * This method will return if app verification is enabled.
     *
     * @return boolean Return state of APP Verification on the mobile device
     */
    public boolean isVerifyAppsEnabled() {
        return isVerifiedAppsEnabled;
    }

    /**
     * Set ADB enabled status
     *
     * @param isAdbEnabled - ADB status
     */
    protected void setAdbEnabled(boolean isAdbEnabled) {
        this.isAdbEnabled = isAdbEnabled;
    }

    /**
     * Set BlueBorne vulnerability status
     *
     * @param isBlueBorneVulnerable - if BlueBorne detected
     */
    protected void setBlueBorneVulnerable(boolean isBlueBorneVulnerable) {
        this.isBlueBorneVulnerable = isBlueBorneVulnerable;
    }

    /**
     * Set the flag to indicate if host is compromised
     *
     * @param isCompromised boolean
     */
    protected void setCompromised(boolean isCompromised) {
        this.isCompromised = isCompromised;
    }

    /**
     * Set the developer mode of the system
     *
     * @param isDeveloperMode boolean
     */
    protected void setDeveloperMode(boolean isDeveloperMode) {
        this.isDeveloperMode = isDeveloperMode;
    }

    /**
     * Set encrypted data enabled status
     *
     * @param isEncryptedEnabled - status of encrypted data
     */
    protected void setEncryptedEnabled(boolean isEncryptedEnabled) {
        this.isEncryptedEnabled = isEncryptedEnabled;
    }

    /**
     * Set if the OS has known vulnerabilities and are non-upgradable.
     */
    public void setOSNonupgradableAndVulnerable(boolean isOSNonupgradableAndVulnerable) {
        // Unlike the other setters, this one is public. It is not tied to isOSVulnerable, so the
        // two flags can disagree.
        this.isOSNonupgradableAndVulnerable = isOSNonupgradableAndVulnerable;
    }

    /**
     * Set OS vulnerability status
     *
     * @param isOSVulnerable - status of OS Vulnerability check
     */
    protected void setOSVulnerable(boolean isOSVulnerable) {
        this.isOSVulnerable = isOSVulnerable;
    }

    /**
     * Set passcode enabled status
     *
     * @param isPasscodeEnabled - passcode status
     */
    protected void setPasscodeEnabled(boolean isPasscodeEnabled) {
        this.isPasscodeEnabled = isPasscodeEnabled;
    }

    /**
     * Set the flag to indicate if host is rooted
     *
     * @param isRooted boolean
     */
    protected void setRooted(boolean isRooted) {
        this.isRooted = isRooted;
    }

    /**
     * Set if third party applications are enabled
     *
     * @param thirdPartyApps boolean
     */
    protected void setSupportsThirdPartyApps(boolean thirdPartyApps) {
        // This stores the flag read by supportsThirdPartyApps, despite the differing names.
        this.thirdPartyApps = thirdPartyApps;
    }

    /**
     * Set app verification enable
     *
     * @param isVerifiedAppsEnabled verification status
     */
    protected void setVerifyAppsEnabled(boolean isVerifiedAppsEnabled) {
        this.isVerifiedAppsEnabled = isVerifiedAppsEnabled;
    }

    /**
     * Calling this method allows to check if system supports third-party
     * applications
     *
     * @return boolean The third-party support status of system
     */
    public boolean supportsThirdPartyApps() {
        // return system support for third-party apps
        return thirdPartyApps;
    }
}
