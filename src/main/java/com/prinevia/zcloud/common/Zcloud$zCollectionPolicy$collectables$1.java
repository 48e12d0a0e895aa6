/*
 * Resolves protobuf wire numbers to Zcloud.zCollectionPolicy.collectables constants by delegating
 * from findValueByNumber to findByNumber and then to forNumber. Neither method branches, and the
 * steps around the lookup only advance the static stateB and stateD.
 */
package com.prinevia.zcloud.common;

import com.prinevia.protobuf.Internal;

final class Zcloud$zCollectionPolicy$collectables$1 implements Internal.EnumLiteMap {
    private static int stateB;
    private static int stateD = 1;

    @Override
    public Internal.EnumLite findValueByNumber(int number) {
        int state = stateD;
        int next = (state ^ 15) + ((state & 15) << 1);
        stateB = next % 128;
        int temp = next % 2;
        Zcloud.zCollectionPolicy.collectables result = findByNumber(number);
        int after = stateB + 79;
        stateD = after % 128;
        int temp2 = after % 2;
        return result;
    }

    public Zcloud.zCollectionPolicy.collectables findByNumber(int number) {
        // Computes stateD + 109. From an initial stateD of 1 this is 110; then 227 sets stateD to
        // 99, and findValueByNumber finally sets it to 61.
        int next = stateD + 110 - 1;
        stateB = next % 128;
        int temp = next % 2;
        Zcloud.zCollectionPolicy.collectables result = Zcloud.zCollectionPolicy.collectables.forNumber(number);
        int state = stateB;
        int after = (state ^ 117) + ((state & 117) << 1);
        stateD = after % 128;
        int temp2 = after % 2;
        return result;
    }
}
