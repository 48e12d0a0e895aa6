/*
 * Looks up configuration values by key through a native method. The static initializer calls
 * Zcloud.no_op_load before getConfigValue can run. getConfigValue passes the key unchanged to the
 * native lookup and returns its result as is.
 */
package com.prinevia.zips;

public class ZIAPInterface {
    /* Counters feeding the opaque branch checks below. */
    private static int primaryState = 1;
    private static int secondaryState = 0;

    /**
     * Declared native, so a call with no native implementation linked fails with
     * UnsatisfiedLinkError.
     */
    private static native String getConfigValueFromNative(String key);

    static {
        Zcloud.no_op_load();
        int seed = secondaryState;
        int either = seed | 125;
        int next = (either << 1) - (seed ^ 125);
        primaryState = next % 128;
        if (next % 2 == 0) {
            Object[] array = null;
            int length = array.length;
        }
    }

    public static String getConfigValue(String key) {
        int seed = primaryState;
        int either = seed | 97;
        // This is primaryState + 97. The native lookup runs before the parity check, so it happens
        // on every call.
        int next = (either << 1) - (seed ^ 97);
        secondaryState = next % 128;
        boolean odd = next % 2 != 0;
        String configValueFromNative = getConfigValueFromNative(key);
        if (odd) {
            Object obj = null;
            obj.hashCode();
        }
        int next2 = primaryState + 103;
        secondaryState = next2 % 128;
        int parity = next2 % 2;
        return configValueFromNative;
    }
}
