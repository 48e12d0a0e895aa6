/*
 * Defines a Binder IPC contract with a single call that carries six strings describing a detection
 * state. Callers get an implementation through Stub.asInterface, which returns the local object
 * when the binder lives in this process and otherwise wraps it in Proxy. Proxy writes the
 * interface token and the six strings into a Parcel and sends TRANSACTION_onStateChanged. On the
 * receiving side, Stub.onTransact checks the token, reads the strings back in the same order and
 * calls onStateChanged on the concrete subclass.
 */
package com.prinevia.zdetection.api.v1.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface DetectionStateCallbackRemote extends IInterface
{

    // ======================================================================
    // stub binder declaring of the remote service interface
    // ======================================================================
    public static abstract class Stub extends Binder implements DetectionStateCallbackRemote {
        /**
         * Proxy writes this as the interface token and onTransact checks it with enforceInterface,
         * so both ends must use the identical value.
         */
        private static final String DESCRIPTOR = "com.prinevia.zdetection.api.v1.remote.DetectionStateCallbackRemote";
        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // Registering the descriptor lets queryLocalInterface in asInterface find this object
            // for in-process callers, so they skip the Parcel round trip.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an DetectionStateCallbackRemote interface, generating a
         * proxy if needed.
         */
        public static DetectionStateCallbackRemote asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A non-null result means a binder in this process attached the same descriptor; the
            // instanceof check guards the cast before returning it directly.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof DetectionStateCallbackRemote))) {
                return ((DetectionStateCallbackRemote) iin);
            }
            return new DetectionStateCallbackRemote.Stub.Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // INTERFACE_TRANSACTION is the framework's descriptor query, and answering with
                // DESCRIPTOR lets a remote binder report which interface it serves.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onStateChanged: {
                    // enforceInterface throws a SecurityException when the caller's token differs
                    // from DESCRIPTOR, so mismatched clients never reach onStateChanged.
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String versionInfo;
                    // Parcel strings are positional, so these reads must follow the exact order
                    // Proxy writes them; swapping two would silently shift values between
                    // parameters.
                    versionInfo = data.readString();
                    java.lang.String versionString;
                    versionString = data.readString();
                    java.lang.String fullVersionString;
                    fullVersionString = data.readString();
                    java.lang.String forensics;
                    forensics = data.readString();
                    java.lang.String guid;
                    guid = data.readString();
                    java.lang.String hash;
                    hash = data.readString();
                    this.onStateChanged(versionInfo, versionString, fullVersionString, forensics, guid, hash);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Codes not handled here fall through to Binder.onTransact, which serves the
                    // framework's own codes and returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Client-side implementation used when the binder is in another process; each call
         * marshals its arguments into a Parcel and sends them through mRemote.
         */
        private static class Proxy implements DetectionStateCallbackRemote {
            private static int proxySavedCursor = 1;
            private static int proxyCursor = 0;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                int cursor = proxySavedCursor + 8 - 1;
                proxyCursor = cursor % 128;
                int num = cursor % 2;
                IBinder iBinder = mRemote;
                int cursor2 = proxyCursor;
                int sum = (cursor2 ^ 45) + ((cursor2 & 45) << 1);
                proxySavedCursor = sum % 128;
                int num2 = sum % 2;
                return iBinder;
            }

            public java.lang.String getInterfaceDescriptor() {
                int cursor = proxySavedCursor;
                int sum = (cursor ^ 53) + ((cursor & 53) << 1);
                proxyCursor = sum % 128;
                int num = sum % 2;
                int cursor2 = proxySavedCursor;
                proxyCursor = ((cursor2 ^ 95) + ((cursor2 & 95) << 1)) % 128;
                return DESCRIPTOR;
            }

            public void onStateChanged(java.lang.String versionInfo, java.lang.String versionString, java.lang.String fullVersionString, java.lang.String forensics, java.lang.String guid, java.lang.String hash) throws RemoteException {
                int cursor = proxyCursor + 39;
                proxySavedCursor = cursor % 128;
                int num = cursor % 2;
                // Both Parcels come from a shared pool and are recycled in the finally block, so
                // they are returned even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(versionInfo);
                    data.writeString(versionString);
                    data.writeString(fullVersionString);
                    data.writeString(forensics);
                    data.writeString(guid);
                    data.writeString(hash);
                    // Flags 0 makes a blocking two-way call, so the reply is filled in before
                    // readException rethrows any exception reported by the receiving side.
                    mRemote.transact(Stub.TRANSACTION_onStateChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                int cursor3 = proxyCursor + 29;
                proxySavedCursor = cursor3 % 128;
                int num2 = cursor3 % 2;
            }
        }

        /**
         * Stub and Proxy share this code so both ends agree that it means onStateChanged; it is
         * the first code available for user calls.
         */
        static final int TRANSACTION_onStateChanged = (IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    public void onStateChanged(String versionInfo, String versionString, String fullVersionString, String forensics, String guid, String hash) throws RemoteException;
}
