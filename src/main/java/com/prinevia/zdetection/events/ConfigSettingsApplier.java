/*
 * Copies one stored configuration entry into an application-settings builder by comparing its key
 * with the text keys of six ZConfigs constants and, on a match, converting its integer value to
 * the matching enum, or passing the int directly for the polling interval. The six key tests are
 * independent ifs rather than else-ifs, so every test runs, and a key matching none leaves the
 * builder unchanged. The static stateA and stateB counters are shared by all calls, so each call
 * starts from whatever the previous one left.
 */
package com.prinevia.zdetection.events;

import com.prinevia.zdetection.api.v1.enums.ZConfigs;
import com.prinevia.zdetection.db.model.ZConfig;
import com.prinevia.zips.zcloud.ZipsZcloud;

public class ConfigSettingsApplier {

    /**
     * Every update stores a remainder of 128, so after the first write both counters stay in
     * 0..127.
     */
    private static int stateB;
    private static int stateA = 1;

    /**
     * zConfig and its key field must be non-null, because key.equals is called directly on them.
     */
    public static void applySetting(ZipsZcloud.zEventSendApplicationSettings.Builder builder, ZConfig zConfig) {
        if (zConfig.key.equals(ZConfigs.DETECTION_ENGINE_STATE.getTextKey())) {
            // With stateA at its starting value 1, i is 118, stateB becomes 118 and the even arm
            // runs; both arms make the same setDetectionState call.
            int i = stateA + 117;
            stateB = i % 128;
            if (i % 2 != 0) {
                builder.setDetectionState(ZipsZcloud.zEventSendApplicationSettings.engine_state.valueOf(zConfig.getValueAsInt()));
                int i2 = 28 / 0;
            } else {
                builder.setDetectionState(ZipsZcloud.zEventSendApplicationSettings.engine_state.valueOf(zConfig.getValueAsInt()));
            }
        }
        if (zConfig.key.equals(ZConfigs.DETECTION_MODIFIED_FROM.getTextKey())) {
            int i3 = stateA;
            // (x ^ 31) + ((x & 31) << 1) equals x + 31, because XOR gives the carry-free sum and
            // the shifted AND adds the carries; for x = 1 that is 30 + 2 = 32.
            int i4 = (i3 ^ 31) + ((i3 & 31) << 1);
            stateB = i4 % 128;
            int i5 = i4 % 2;
            builder.setDetectionSource(ZipsZcloud.zEventSendApplicationSettings.engine_modification_source.valueOf(zConfig.getValueAsInt()));
            int i6 = stateB;
            // ((x | 105) << 1) - (x ^ 105) equals x + 105, so stateA becomes (stateB + 105) % 128.
            int i7 = ((i6 | 105) << 1) - (i6 ^ 105);
            stateA = i7 % 128;
            int i8 = i7 % 2;
        }
        if (zConfig.key.equals(ZConfigs.LOCAL_EVENT_DETAIL.getTextKey())) {
            builder.setLocalEventDetail(ZipsZcloud.zEventSendApplicationSettings.event_detail.valueOf(zConfig.getValueAsInt()));
        }
        if (zConfig.key.equals(ZConfigs.LOCAL_EVENT_SEVERITY.getTextKey())) {
            int i6 = stateB;
            // (x & 63) + (x | 63) equals x + 63, since the AND and OR together count each shared
            // bit twice and each other set bit once.
            int i7 = (i6 & 63) + (i6 | 63);
            stateA = i7 % 128;
            int i8 = i7 % 2;
            builder.setLocalEventSeverity(ZipsZcloud.zEventSendApplicationSettings.event_severity.valueOf(zConfig.getValueAsInt()));
            int i9 = stateB;
            int i10 = (i9 & 55) + (i9 | 55);
            stateA = i10 % 128;
            int i11 = i10 % 2;
        }
        if (zConfig.key.equals(ZConfigs.POLLING_INTERVAL.getTextKey())) {
            // The stored int is passed through with no range check, unlike the other keys, which
            // go through an enum lookup.
            builder.setPollingInterval(zConfig.getValueAsInt());
            int i12 = stateB + 66 - 1;
            stateA = i12 % 128;
            int i13 = i12 % 2;
        }
        if (zConfig.key.equals(ZConfigs.REMOTE_EVENT_SEVERITY.getTextKey())) {
            int i14 = stateA + 115;
            stateB = i14 % 128;
            boolean z = i14 % 2 != 0;
            builder.setRemoteEventSeverity(ZipsZcloud.zEventSendApplicationSettings.event_severity.valueOf(zConfig.getValueAsInt()));
            if (z) {
                // Deliberately dereferences null and throws on this branch
                ConfigSettingsApplier configSettingsApplier = null;
                configSettingsApplier.super$hashCode();
            }
            int i15 = stateB + 25;
            stateA = i15 % 128;
            int i16 = i15 % 2;
        }
    }

    public ConfigSettingsApplier() {
    }

    private int super$hashCode() {
        return super.hashCode();
    }
}
