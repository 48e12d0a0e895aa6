/*
 * Resolves protobuf wire numbers to Zcloud.zCollectionPolicy.event_type constants:
 * findValueByNumber delegates to findByNumber, which returns forNumber's result, with no branches
 * in either method. The counters stateB and stateD are static. Only findValueByNumber writes
 * stateD, and findByNumber overwrites stateB twice.
 */
package com.prinevia.zcloud.common;

import com.prinevia.protobuf.Internal;

final class Zcloud$zCollectionPolicy$event_type$1 implements Internal.EnumLiteMap {
    private static int stateB = 1;
    private static int stateD;

    @Override
    public Internal.EnumLite findValueByNumber(int number) {
        int i = stateB;
        i = (i ^ 65) + ((i & 65) << 1);
        stateD = i % 128;
        int temp = i % 2;
        Zcloud.zCollectionPolicy.event_type result = findByNumber(number);
        int after = stateD + 98 - 1;
        stateB = after % 128;
        int temp2 = after % 2;
        return result;
    }

    public Zcloud.zCollectionPolicy.event_type findByNumber(int number) {
        int next = stateD + 74 - 1;
        stateB = next % 128;
        int temp = next % 2;
        Zcloud.zCollectionPolicy.event_type result = Zcloud.zCollectionPolicy.event_type.forNumber(number);
        int state = stateD;
        // Reads stateD again rather than the stateB just set. On a first call the 139 above is
        // replaced: 66 + 89 = 155 leaves stateB at 27.
        int after = (state ^ 89) + ((state & 89) << 1);
        stateB = after % 128;
        int temp2 = after % 2;
        return result;
    }
}
