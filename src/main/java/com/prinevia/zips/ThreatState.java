package com.prinevia.zips;

import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.threats.AppThreatClassification;
import com.prinevia.zdetection.threats.HostThreatClassification;
import com.prinevia.zdetection.threats.NetworkThreatClassification;

/**
 * The classified app, device and network threats at one point in time, as carried by ThreatEvent.
 * The screens read the three parts under several names; each group below returns the same part.
 */
public class ThreatState {

    private final AppThreatClassification appThreats;
    private final HostThreatClassification deviceThreats;
    private final NetworkThreatClassification networkThreats;
    private final boolean disabled;

    ThreatState(AppThreatClassification appThreats, HostThreatClassification deviceThreats,
                NetworkThreatClassification networkThreats, boolean disabled) {
        this.appThreats = appThreats;
        this.deviceThreats = deviceThreats;
        this.networkThreats = networkThreats;
        this.disabled = disabled;
    }

    public AppThreatClassification getAppThreats() {
        return appThreats;
    }

    public AppThreatClassification getApplicationThreats() {
        return appThreats;
    }

    public AppThreatClassification getAppThreatClassification() {
        return appThreats;
    }

    public AppThreatClassification getThreatStatus() {
        return appThreats;
    }

    public HostThreatClassification getDeviceThreats() {
        return deviceThreats;
    }

    public HostThreatClassification getDeviceThreatClassification() {
        return deviceThreats;
    }

    public HostThreatClassification getClassification() {
        return deviceThreats;
    }

    public NetworkThreatClassification getNetworkThreats() {
        return networkThreats;
    }

    public NetworkThreatClassification getNetworkThreatClassification() {
        return networkThreats;
    }

    public NetworkThreatClassification getNetworkClassification() {
        return networkThreats;
    }

    public NetworkThreatClassification getSummary() {
        return networkThreats;
    }

    /**
     * The state as a whole, for callers that only ask whether anything critical is active.
     */
    public ThreatState getDetectionState() {
        return this;
    }

    /**
     * True when the engine was not detecting when the state was classified.
     */
    public boolean isDisabled() {
        return disabled;
    }

    public int countActiveThreats(ThreatSeverity severity) {
        return appThreats.getActiveThreats(severity).size() + deviceThreats.getActiveThreats(severity).size()
                + networkThreats.getActiveThreats(severity).size();
    }

    public boolean hasActiveCriticalThreat() {
        return appThreats.hasActiveCriticalThreat() || deviceThreats.hasActiveCriticalThreat()
                || networkThreats.hasActiveCriticalThreat();
    }

    public boolean isSameAs(ThreatState other) {
        return other != null && disabled == other.disabled && appThreats.equals(other.appThreats)
                && deviceThreats.equals(other.deviceThreats) && networkThreats.equals(other.networkThreats);
    }
}
