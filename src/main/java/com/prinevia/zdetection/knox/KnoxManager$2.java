/*
 * Builds a lookup table that maps the interface_type constants WIFI, NFC, BLUETOOTH, CELLULAR and
 * BEAM to fixed case numbers 1 to 5, which a switch on that enum can use.
 */
package com.prinevia.zdetection.knox;

import com.prinevia.zips.zcloud.ZipsZcloud;

class KnoxManager$2 {
    /**
     * Indexed by ordinal(); a slot left at 0 has no case number and so matches no case.
     */
    static final int[] $SwitchMap$com$prinevia$zips$zcloud$ZipsZcloud$zCommandAdvDetectionAndDataLossPrevention$interface_type;

    static {
        $SwitchMap$com$prinevia$zips$zcloud$ZipsZcloud$zCommandAdvDetectionAndDataLossPrevention$interface_type = new int[ZipsZcloud.zCommandAdvDetectionAndDataLossPrevention.interface_type.values().length];
        // Each assignment has its own try, so a constant missing at run time throws
        // NoSuchFieldError only for its own slot. That slot stays 0 while the others are still
        // filled.
        try {
            $SwitchMap$com$prinevia$zips$zcloud$ZipsZcloud$zCommandAdvDetectionAndDataLossPrevention$interface_type[ZipsZcloud.zCommandAdvDetectionAndDataLossPrevention.interface_type.WIFI.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prinevia$zips$zcloud$ZipsZcloud$zCommandAdvDetectionAndDataLossPrevention$interface_type[ZipsZcloud.zCommandAdvDetectionAndDataLossPrevention.interface_type.NFC.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prinevia$zips$zcloud$ZipsZcloud$zCommandAdvDetectionAndDataLossPrevention$interface_type[ZipsZcloud.zCommandAdvDetectionAndDataLossPrevention.interface_type.BLUETOOTH.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prinevia$zips$zcloud$ZipsZcloud$zCommandAdvDetectionAndDataLossPrevention$interface_type[ZipsZcloud.zCommandAdvDetectionAndDataLossPrevention.interface_type.CELLULAR.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prinevia$zips$zcloud$ZipsZcloud$zCommandAdvDetectionAndDataLossPrevention$interface_type[ZipsZcloud.zCommandAdvDetectionAndDataLossPrevention.interface_type.BEAM.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
    }
}
