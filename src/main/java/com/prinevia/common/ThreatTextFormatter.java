package com.prinevia.common;

import android.text.SpannedString;
import android.text.Spanned;

import com.prinevia.zdetection.HardcodedHelper;
import com.prinevia.zdetection.db.model.Threat;

/**
 * Texts shown for a threat; the [variables] in them are filled in by {@link HardcodedHelper}.
 */
public class ThreatTextFormatter {

    public static String format(Threat threat, String format) {
        return HardcodedHelper.replaceVariablesWithString(threat, format);
    }

    public static CharSequence formatAlertText(Threat threat, String alertText) {
        return HardcodedHelper.replaceVariables(threat, alertText);
    }

    /**
     * The alert text used when the threat response matrix has none: the threat's name.
     */
    public static CharSequence getDefaultAlertText(Threat threat) {
        return threat.getHumanThreatName();
    }

    /**
     * No threat type carries a summary, so the summary is empty and callers show the alert text.
     */
    public static Spanned getSummary(Threat threat) {
        return new SpannedString("");
    }
}
