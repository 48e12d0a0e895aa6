/*
 * Bound service that hands each binding client a binder from createStub: a new
 * NetworkAnalyticsStub that receives the network analytics callbacks. Both methods also advance
 * two static counters kept modulo 128.
 */
package com.prinevia.zips;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.samsung.android.knox.net.nap.serviceprovider.INetworkAnalyticsService;

/**
 * Controller for NPA binding
 *
 */
public class NPAService extends Service {
    /* Counters feeding the opaque branch checks below. */
    private static int primaryState = 1;
    private static int secondaryState = 0;

    private INetworkAnalyticsService.Stub createStub() {
        NetworkAnalyticsStub networkAnalyticsStub = new NetworkAnalyticsStub(this);
        int seed = primaryState;
        // (a ^ 1) + ((a & 1) << 1) is primaryState + 1. From the initial 1 this is 2, which is
        // even, so the stub is returned directly.
        int next = (seed ^ 1) + ((seed & 1) << 1);
        secondaryState = next % 128;
        boolean odd = next % 2 != 0;
        if (!odd) {
            return networkAnalyticsStub;
        }
        Object[] array = null;
        int length = array.length;
        return networkAnalyticsStub;
    }

    @Override
    public IBinder onBind(Intent intent) {
        char marker = 'D';
        // This is secondaryState + 41. marker turns to 'X' on an even sum, and each branch calls
        // createStub exactly once.
        int next = (((secondaryState + 42) - 1));
        primaryState = next % 128;
        if (next % 2 == 0) {
            marker = 'X';
        }
        IBinder iBinder;
        if (marker != 'D') {
            iBinder = createStub();
            Object obj = null;
            obj.hashCode();
        } else {
            iBinder = createStub();
        }
        int sum = primaryState + 22;
        int one = 1;
        int next2 = sum - one;
        secondaryState = next2 % 128;
        int parity = next2 % 2;
        return iBinder;
    }
}
