package c.a.a.a;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the threat callback of the VMware AirWatch (Workspace ONE) agent SDK, under the
 * minified name the app imports (the SDK is not served anywhere). The agent passes one to
 * AirwatchBinder; the app sends it threats with a(uuid, name, severity, summary) and ends with a().
 * Shaped like an AIDL interface: asInterface wraps the agent's binder in a proxy that forwards
 * both calls as transactions.
 */
public interface a_2 extends IInterface {

    void a(String threatUuid, String threatName, int severity, String summary) throws RemoteException;

    void a() throws RemoteException;

    abstract class Stub extends Binder implements a_2 {
        static final String DESCRIPTOR = "c.a.a.a.a_2";
        static final int TRANSACTION_THREAT = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_DONE = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static a_2 asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof a_2) {
                return (a_2) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_THREAT) {
                data.enforceInterface(DESCRIPTOR);
                a(data.readString(), data.readString(), data.readInt(), data.readString());
                reply.writeNoException();
                return true;
            } else if (code == TRANSACTION_DONE) {
                data.enforceInterface(DESCRIPTOR);
                a();
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements a_2 {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void a(String threatUuid, String threatName, int severity, String summary) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(threatUuid);
                    data.writeString(threatName);
                    data.writeInt(severity);
                    data.writeString(summary);
                    remote.transact(TRANSACTION_THREAT, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void a() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_DONE, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
