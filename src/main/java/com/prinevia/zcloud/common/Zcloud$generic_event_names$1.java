/*
 * Resolves protobuf wire numbers to Zcloud.generic_event_names constants. findValueByNumber hands
 * the number to findByNumber, which returns the forNumber result unchanged. Each call also stores
 * a value derived from AppIdentity in the static stateA.
 */
package com.prinevia.zcloud.common;

import com.prinevia.protobuf.Internal;

final class Zcloud$generic_event_names$1 implements Internal.EnumLiteMap {
    private static int stateA;
    private static int AppIdentity = 1;

    @Override
    public Internal.EnumLite findValueByNumber(int number) {
        // AppIdentity is never written, so it stays 1. This sum is therefore 80, which is even,
        // giving temp 54, and findByNumber likewise always gets 38 with parity 0.
        int state = AppIdentity;
        int next = ((state | 79) << 1) - (state ^ 79);
        stateA = next % 128;
        int temp = next % 2 != 0 ? 17 : 54;
        Zcloud.generic_event_names result = findByNumber(number);
        if (temp == 17) {
            ((Zcloud$generic_event_names$1) null).baseHashCode();
        }
        return result;
    }

    public Zcloud.generic_event_names findByNumber(int number) {
        int state = AppIdentity;
        int state2 = state ^ 37;
        int next = state2 + ((state & 37) << 1);
        stateA = next % 128;
        int temp = next % 2;
        Zcloud.generic_event_names result = Zcloud.generic_event_names.forNumber(number);
        if (temp != 0) {
            int length = ((Object[]) null).length;
        }
        return result;
    }

    private int baseHashCode() {
        return super.hashCode();
    }
}
