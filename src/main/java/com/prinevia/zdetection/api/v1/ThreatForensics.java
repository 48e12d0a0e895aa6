package com.prinevia.zdetection.api.v1;

import com.prinevia.JsonObject;
import com.prinevia.zdetection.api.v1.enums.MalwareClassification;
import com.prinevia.zdetection.api.v1.enums.ThreatResponse;

import java.util.List;

/**
 * Details recorded with a threat: the forensic data, the app or network involved, the malware
 * classification and the responses and texts from the threat response matrix.
 */
public interface ThreatForensics {

    JsonObject forensicsJSON();

    CharSequence getAlertText();

    String getAppName();

    String getButtonText();

    MalwareClassification getMalwareClassification(MalwareClassification.Family family);

    List<MalwareClassification> getMalwareClassifications();

    String getMalwareName();

    String getMoreInfoURL();

    String getPackageName();

    List<ThreatResponse> getResponseList();

    String getSSID();

    String getSeverity();

    Long getThreatId();

    boolean hasMalwareClassification(MalwareClassification.Family family);

    String toString(String format);
}
