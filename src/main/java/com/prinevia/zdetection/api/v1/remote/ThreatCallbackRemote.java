/*
 * Carries a notification made of two strings from one process to another over Binder. Stub is the
 * receiving side. asInterface gives callers either the local object or a Proxy that sends each
 * call to the remote binder. The Proxy writes the interface token and both strings into a parcel
 * and sends transaction 1. On the receiving side, onTransact checks the token, reads the strings
 * in the same order, calls onThreat and writes a no-exception marker for the proxy to read.
 */
package com.prinevia.zdetection.api.v1.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ThreatCallbackRemote extends IInterface {
    /** Local-side IPC implementation stub class. */
    abstract class Stub extends Binder implements ThreatCallbackRemote {
        /**
         * Both ends must use this exact token, because enforceInterface rejects parcels written
         * with a different one.
         */
        private static final String DESCRIPTOR =
                "com.prinevia.zdetection.api.v1.remote.ThreatCallbackRemote";
        /**
         * The proxy and the stub share this code, so changing it on one side alone stops onThreat
         * from being dispatched.
         */
        static final int TRANSACTION_onThreat = 1;

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ThreatCallbackRemote interface, generating a proxy if
         * needed.
         */
        public static ThreatCallbackRemote asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A binder in the same process returns its own implementation, so calls skip parceling
            // entirely.
            if (iin != null && iin instanceof ThreatCallbackRemote) {
                return (ThreatCallbackRemote) iin;
            }
            return new ThreatCallbackRemote.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onThreat: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    // Reads must follow the proxy's write order: apiKey first, then message.
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    this.onThreat(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                // Answers the framework's descriptor query for this binder.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            }
            // Any other code falls back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ThreatCallbackRemote {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onThreat(String apiKey, String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(apiKey);
                    _data.writeString(message);
                    mRemote.transact(Stub.TRANSACTION_onThreat, _data, _reply, 0);
                    // Rethrows an exception recorded by the remote side, and returns normally
                    // after writeNoException.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    public void onThreat(String apiKey, String message) throws RemoteException;
}
