package com.prinevia.zdetection.api.v1;

import com.prinevia.zdetection.api.v1.enums.OutOfComplianceCharacteristic;
import com.prinevia.zdetection.api.v1.enums.ThreatCategory;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;

import java.util.List;

/**
 * A threat detected on the device, as handed to threat callbacks and listed by the app.
 */
public interface Threat {

    long getAttackTime();

    String getHumanThreatName();

    CharSequence getHumanThreatSummary();

    String getHumanThreatType();

    List<OutOfComplianceCharacteristic> getOocPolicyCharacteristics(String policyName);

    List<String> getOocPolicyNames();

    ThreatCategory getThreatCategory();

    int getThreatInternalID();

    ThreatSeverity getThreatSeverity();

    ThreatType getThreatType();

    String getThreatUUID();

    boolean isAlertVisible();

    boolean isMitigated();

    boolean isSimulated();
}
