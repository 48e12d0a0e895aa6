// Stand-in for the Samsung Knox SDK AIDL interface of this name (not on Maven Central): the
// callbacks Knox network analytics makes into the app's bound service. On a device without Knox
// nothing binds to it, so the Stub is a plain local Binder.
package com.samsung.android.knox.net.nap.serviceprovider;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import java.util.List;

public interface INetworkAnalyticsService extends IInterface {

    int onActivateProfile(String name, int id, String profile);

    void onDataAvailable(String name, List<String> data);

    int onDeactivateProfile(String name, int id);

    abstract class Stub extends Binder implements INetworkAnalyticsService {

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
