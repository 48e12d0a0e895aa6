/*
 * Resolves protobuf wire numbers to Zcloud.license_status constants: findValueByNumber calls
 * findByNumber, which returns the forNumber result, and passes it back. The static counters stateA
 * and AppIdentity feed each other across the two methods. Their values depend on call order, but
 * the returned constant does not.
 */
package com.prinevia.zcloud.common;

import com.prinevia.protobuf.Internal;

final class Zcloud$license_status$1 implements Internal.EnumLiteMap {
    private static int stateA = 1;
    private static int AppIdentity;

    @Override
    public Internal.EnumLite findValueByNumber(int number) {
        int state = stateA;
        state = ((state | 101) << 1) - (state ^ 101);
        AppIdentity = state % 128;
        int temp = state % 2 != 0 ? 7 : 17;
        Zcloud.license_status result = findByNumber(number);
        if (temp == 7) {
            int length = ((Object[]) null).length;
        }
        state = stateA;
        temp = 1;
        // On a first call, findByNumber has just set stateA to 75, so this is 146, which is even.
        // temp stays 1 and the first return is taken.
        state = (state & 71) + (state | 71);
        AppIdentity = state % 128;
        if (state % 2 != 0) {
            temp = 0;
        }
        if (temp != 0) {
            return result;
        }
        int length2 = ((Object[]) null).length;
        return result;
    }

    public Zcloud.license_status findByNumber(int number) {
        int next = AppIdentity + 101;
        stateA = next % 128;
        int temp = next % 2 == 0 ? 46 : 89;
        Zcloud.license_status result = Zcloud.license_status.forNumber(number);
        if (temp != 89) {
            int quotient = 80 / 0;
        }
        return result;
    }
}
