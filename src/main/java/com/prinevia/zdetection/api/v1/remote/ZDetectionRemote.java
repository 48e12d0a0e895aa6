/*
 * Defines a Binder IPC contract for device threat checks and carries both ends of it: the Stub,
 * which a service subclasses to receive calls, and the private Proxy, which a client gets from
 * Stub.asInterface to send them. A proxy method writes the interface token and any callback binder
 * into a Parcel, calls transact with a numeric code, and then reads back an exception status and,
 * for the two boolean queries, an int. Stub.onTransact matches the same code, checks the token,
 * turns the callback binder back into an interface through that callback type's own
 * Stub.asInterface, and calls the subclass's method. Both ends also update static counter pairs on
 * every call.
 */
package com.prinevia.zdetection.api.v1.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Five methods take a ThreatCallbackRemote and one takes a MalwareScanCallbackRemote; only
 * isDebugged and isRootedOrJailbroken return a value across the process boundary, the rest reply
 * with an exception status alone.
 */
public interface ZDetectionRemote extends IInterface {

    /**
     * Sent as transaction 5 with no arguments beyond the interface token.
     */
    void checkDeviceIntegrity() throws RemoteException;

    /**
     * Transaction 8; the callback travels as a strong binder, and a null callback is written as a
     * null binder rather than skipped.
     */
    void detectDeviceCompromised(ThreatCallbackRemote callback) throws RemoteException;

    void detectMaliciousApp(ThreatCallbackRemote callback) throws RemoteException;

    void detectRogueNetwork(ThreatCallbackRemote callback) throws RemoteException;

    void detectRogueSSLCert(ThreatCallbackRemote callback) throws RemoteException;

    /**
     * Transaction 4; the answer travels as an int, 1 for true and 0 for false.
     */
    boolean isDebugged() throws RemoteException;

    boolean isRootedOrJailbroken() throws RemoteException;

    /**
     * Transaction 2, the only call whose callback is a MalwareScanCallbackRemote.
     */
    void startMalwareScan(MalwareScanCallbackRemote callback) throws RemoteException;

    /**
     * Transaction 1; its Parcel layout is the same as the detect calls: token, then one binder.
     */
    void stopDetecting(ThreatCallbackRemote callback) throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements ZDetectionRemote {
        // Counters updated on each call; their parity selects branches, some of which throw.
        private static int sStubCounter = 1;
        /**
         * Starts at 0; asInterface, asBinder and onTransact read one counter, add a constant and
         * store the sum mod 128 in the other, so both stay in 0..127.
         */
        private static int sStubCheck;
        /**
         * Interface token: written first into every request by the proxy, checked by
         * enforceInterface in onTransact, returned for INTERFACE_TRANSACTION, and used as the key
         * for attachInterface and queryLocalInterface; both ends must agree on it exactly.
         */
        private static final String DESCRIPTOR = "com.prinevia.zdetection.api.v1.remote.ZDetectionRemote";
        /**
         * FIRST_CALL_TRANSACTION is 1, so these run from 1 to 9; onTransact and the Proxy use the
         * same numbers as literals, so changing a constant here does not change the code sent or
         * matched.
         */
        static final int TRANSACTION_stopDetecting = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_startMalwareScan = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_isRootedOrJailbroken = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_isDebugged = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_checkDeviceIntegrity = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_detectRogueSSLCert = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_detectRogueNetwork = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_detectDeviceCompromised = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_detectMaliciousApp = (IBinder.FIRST_CALL_TRANSACTION + 8);

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in the same
            // process returns it, which lets asInterface skip the Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into a ZDetectionRemote interface,
         * generating a proxy if needed.
         */
        public static ZDetectionRemote asInterface(IBinder obj) {
            // ((a | b) << 1) - (a ^ b) equals a + b, as do (a ^ b) + ((a & b) << 1) and (a & b) +
            // (a | b); so this sets sStubCounter to (sStubCheck + 17) % 128. From the initial
            // sStubCheck of 0, next is 34 - 17 = 17, odd, so the branch below is skipped.
            int state = sStubCheck;
            int next = ((state | 0x11) << 1) - (state ^ 0x11);
            sStubCounter = next % 128;
            if (next % 2 == 0) {
                ((Stub) null).superHashCode();
            }
            // A null binder yields null rather than a Proxy.
            if (obj == null) {
                state = sStubCounter;
                next = (state & 0x25) + (state | 0x25);
                sStubCheck = next % 128;
                return null;
            }
            // A non-null result means the binder is a Stub living in this process, so it is
            // returned directly and its calls bypass Parcel marshalling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null) {
                next = sStubCounter + 48 - 1;
                sStubCheck = next % 128;
                if (iin instanceof ZDetectionRemote) {
                    state = sStubCounter;
                    next = (state ^ 0x5f) + ((state & 0x5f) << 1);
                    sStubCheck = next % 128;
                    boolean trap = next % 2 != 0;
                    ZDetectionRemote remote = (ZDetectionRemote) iin;
                    if (trap) {
                        ((Stub) null).superHashCode();
                    }
                    state = sStubCheck;
                    next = ((state | 0x23) << 1) - (state ^ 0x23);
                    sStubCounter = next % 128;
                    if (next % 2 == 0) {
                        ((Stub) null).superHashCode();
                    }
                    return remote;
                }
            }
            // Reached for a binder with no local interface under DESCRIPTOR, or one whose local
            // interface is not a ZDetectionRemote; the Proxy then marshals every call through
            // transact.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // sStubCounter is written twice from sStubCheck; only the second value, (sStubCheck +
            // 83) % 128, decides the branch. From 0 that is 83, odd, so the stub itself is
            // returned as its binder.
            int next = sStubCheck + 21;
            sStubCounter = next % 128;
            int state = sStubCheck;
            next = (state ^ 0x53) + ((state & 0x53) << 1);
            sStubCounter = next % 128;
            if (next % 2 == 0) {
                int trap = 52 / 0;
            }
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            int state;
            int next;
            // INTERFACE_TRANSACTION is answered with the descriptor alone, before any
            // enforceInterface check.
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                state = sStubCounter;
                next = (state ^ 5) + ((state & 5) << 1);
                sStubCheck = next % 128;
                if (next % 2 != 0) {
                    int trap = ((Object[]) null).length;
                }
                return true;
            }
            // Each numbered case starts with enforceInterface, which rejects a Parcel whose
            // leading token is not DESCRIPTOR, so the proxy must write the token before anything
            // else. Codes outside 1..9 fall to Binder's own handling.
            switch (code) {
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    // The callback binder is read at the position the proxy wrote it, directly
                    // after the token, and converted back into a ThreatCallbackRemote.
                    this.stopDetecting(ThreatCallbackRemote.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    state = sStubCheck;
                    next = (state ^ 0x11) + ((state & 0x11) << 1);
                    sStubCounter = next % 128;
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    this.startMalwareScan(MalwareScanCallbackRemote.Stub.asInterface(data.readStrongBinder()));
                    // Cases that break, 2, 5 and 6, share the writeNoException at the end of the
                    // method.
                    break;
                case 3: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean rootedOrJailbroken = this.isRootedOrJailbroken();
                    reply.writeNoException();
                    // Both branches only move the counters; the reply content depends on the
                    // boolean alone.
                    if (!rootedOrJailbroken) {
                        next = sStubCheck + 59;
                        sStubCounter = next % 128;
                    } else {
                        next = sStubCheck + 77;
                        sStubCounter = next % 128;
                    }
                    // The boolean is written as 1 or 0 after the exception status;
                    // Proxy.isRootedOrJailbroken reads them in that same order.
                    reply.writeInt(rootedOrJailbroken ? 1 : 0);
                    next = sStubCounter + 75;
                    sStubCheck = next % 128;
                    return true;
                }
                case 4: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean debugged = this.isDebugged();
                    reply.writeNoException();
                    // Same reply layout as case 3: exception status, then 1 or 0.
                    reply.writeInt(debugged ? 1 : 0);
                    return true;
                }
                case 5:
                    data.enforceInterface(DESCRIPTOR);
                    this.checkDeviceIntegrity();
                    break;
                case 6:
                    data.enforceInterface(DESCRIPTOR);
                    this.detectRogueSSLCert(ThreatCallbackRemote.Stub.asInterface(data.readStrongBinder()));
                    break;
                case 7:
                    data.enforceInterface(DESCRIPTOR);
                    this.detectRogueNetwork(ThreatCallbackRemote.Stub.asInterface(data.readStrongBinder()));
                    // Written after detectRogueNetwork returns, so an exception thrown by the
                    // subclass method leaves this line unreached.
                    reply.writeNoException();
                    return true;
                case 8:
                    data.enforceInterface(DESCRIPTOR);
                    this.detectDeviceCompromised(ThreatCallbackRemote.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    state = sStubCheck;
                    next = (state ^ 0x2d) + ((state & 0x2d) << 1);
                    sStubCounter = next % 128;
                    return true;
                case 9:
                    data.enforceInterface(DESCRIPTOR);
                    this.detectMaliciousApp(ThreatCallbackRemote.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    state = sStubCounter;
                    next = ((state | 0x17) << 1) - (state ^ 0x17);
                    sStubCheck = next % 128;
                    return true;
                default: {
                    // Unknown codes go to Binder.onTransact, whose result is returned unchanged
                    // once the counters are updated.
                    boolean handled = super.onTransact(code, data, reply, flags);
                    next = sStubCheck + 36 - 1;
                    sStubCounter = next % 128;
                    if (next % 2 == 0) {
                        ((Stub) null).superHashCode();
                    }
                    return handled;
                }
            }
            // Shared tail for cases 2, 5 and 6: a void reply carries only the no-exception marker,
            // which the proxy's readException consumes.
            reply.writeNoException();
            return true;
        }

        /**
         * Client side: holds the remote binder and turns each interface call into one transact
         * with flags 0, which is not one-way, so the caller waits for the stub's reply.
         */
        private static class Proxy implements ZDetectionRemote {
            // Counters updated on each call; their parity selects branches, some of which throw.
            private static int sProxyCounter = 1;
            /**
             * Starts at 0; each Proxy method folds a constant into one counter and stores the sum
             * mod 128 in the other.
             */
            private static int sProxyCheck;
            /**
             * Set once by the constructor and the target of every transact.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                int state = sProxyCheck;
                int next = ((state | 0x45) << 1) - (state ^ 0x45);
                sProxyCounter = next % 128;
                if (next % 2 == 0) {
                    int trap = 19 / 0;
                }
                // Returns the wrapped remote binder, not the Proxy, so asInterface on the result
                // builds a fresh Proxy around the same binder.
                return this.mRemote;
            }

            /**
             * Returns the same token the proxy writes into each request.
             */
            public String getInterfaceDescriptor() {
                int next = sProxyCounter + 7;
                sProxyCheck = next % 128;
                int state = sProxyCheck;
                next = (state ^ 0x29) + ((state & 0x29) << 1);
                sProxyCounter = next % 128;
                return DESCRIPTOR;
            }

            @Override
            public void checkDeviceIntegrity() throws RemoteException {
                int state = sProxyCounter;
                // (state & 3) + (state | 3) is state + 3; from the initial sProxyCounter of 1 this
                // gives 4, so sProxyCheck becomes 4.
                int next = (state & 3) + (state | 3);
                sProxyCheck = next % 128;
                // Both Parcels come from the pool and are recycled on the normal and the
                // exceptional path; the catch rethrows after recycling, so a RemoteException from
                // transact or an exception rebuilt by readException still reaches the caller.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Whatever the counter's parity, the call goes out as transaction 5.
                    if (next % 2 != 0) {
                        this.mRemote.transact(5, _data, _reply, 0);
                    } else {
                        this.mRemote.transact(5, _data, _reply, 0);
                    }
                    // readException throws if the stub side wrote an exception instead of
                    // writeNoException.
                    _reply.readException();
                } catch (Throwable e) {
                    _reply.recycle();
                    _data.recycle();
                    throw e;
                }
                _reply.recycle();
                _data.recycle();
                // Both lines write sProxyCounter from the same sProxyCheck, so only the second
                // result, (sProxyCheck + 55) % 128, is kept.
                state = sProxyCheck;
                next = ((state | 0x5b) << 1) - (state ^ 0x5b);
                sProxyCounter = next % 128;
                state = sProxyCheck;
                next = (state & 0x37) + (state | 0x37);
                sProxyCounter = next % 128;
            }

            @Override
            public void detectDeviceCompromised(ThreatCallbackRemote callback) throws RemoteException {
                // sProxyCheck becomes (sProxyCounter + 89) % 128; from the initial 1 that is 90.
                int next = sProxyCounter + 89;
                sProxyCheck = next % 128;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is still written, as a null binder, so the stub finds a
                    // binder entry at the same Parcel position either way.
                    IBinder binder = null;
                    if (callback != null) {
                        next = sProxyCounter + 102 - 1;
                        sProxyCheck = next % 128;
                        binder = callback.asBinder();
                        if (next % 2 != 0) {
                            int trap = ((Object[]) null).length;
                        }
                    } else {
                        next = sProxyCounter + 71;
                        sProxyCheck = next % 128;
                    }
                    _data.writeStrongBinder(binder);
                    // Code 8 matches TRANSACTION_detectDeviceCompromised and case 8 in onTransact.
                    this.mRemote.transact(8, _data, _reply, 0);
                    _reply.readException();
                } catch (Throwable e) {
                    _reply.recycle();
                    _data.recycle();
                    throw e;
                }
                _reply.recycle();
                _data.recycle();
                int state = sProxyCheck;
                next = (state ^ 0x3f) + ((state & 0x3f) << 1);
                sProxyCounter = next % 128;
            }

            @Override
            public void detectMaliciousApp(ThreatCallbackRemote callback) throws RemoteException {
                int state = sProxyCounter;
                // (state ^ 0x69) + ((state & 0x69) << 1) is state + 105; from 1 that gives 106.
                int next = (state ^ 0x69) + ((state & 0x69) << 1);
                sProxyCheck = next % 128;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    IBinder binder = null;
                    if (callback != null) {
                        next = sProxyCheck + 55;
                        sProxyCounter = next % 128;
                        binder = callback.asBinder();
                        if (next % 2 == 0) {
                            ((Proxy) null).superHashCode();
                        }
                    } else {
                        state = sProxyCheck;
                        next = (state & 0x53) + (state | 0x53);
                        sProxyCounter = next % 128;
                    }
                    _data.writeStrongBinder(binder);
                    // Code 9 matches TRANSACTION_detectMaliciousApp and case 9 in onTransact.
                    this.mRemote.transact(9, _data, _reply, 0);
                    _reply.readException();
                } catch (Throwable e) {
                    _reply.recycle();
                    _data.recycle();
                    throw e;
                }
                _reply.recycle();
                _data.recycle();
                next = sProxyCheck + 70 - 1;
                sProxyCounter = next % 128;
                state = sProxyCounter;
                next = (state & 0x55) + (state | 0x55);
                sProxyCheck = next % 128;
            }

            @Override
            public void detectRogueNetwork(ThreatCallbackRemote callback) throws RemoteException {
                int state = sProxyCounter;
                // sProxyCheck becomes (sProxyCounter + 79) % 128; from 1 that is 80, even, so trap
                // starts false.
                int next = ((state | 0x4f) << 1) - (state ^ 0x4f);
                sProxyCheck = next % 128;
                boolean trap = next % 2 != 0;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (trap) {
                        int length = ((Object[]) null).length;
                    }
                    IBinder binder = null;
                    if (callback != null) {
                        binder = callback.asBinder();
                    } else {
                        state = sProxyCounter;
                        next = ((state | 0x75) << 1) - (state ^ 0x75);
                        sProxyCheck = next % 128;
                    }
                    _data.writeStrongBinder(binder);
                    // Code 7 matches TRANSACTION_detectRogueNetwork; the stub writes
                    // writeNoException right after the call, which readException consumes.
                    this.mRemote.transact(7, _data, _reply, 0);
                    _reply.readException();
                } catch (Throwable e) {
                    _reply.recycle();
                    _data.recycle();
                    throw e;
                }
                _reply.recycle();
                _data.recycle();
                state = sProxyCounter;
                next = (state ^ 0x5f) + ((state & 0x5f) << 1);
                sProxyCheck = next % 128;
            }

            @Override
            public void detectRogueSSLCert(ThreatCallbackRemote callback) throws RemoteException {
                // sProxyCheck becomes (sProxyCounter + 5) % 128; from 1 that is 6, even, so trap
                // starts false.
                int next = sProxyCounter + 6 - 1;
                sProxyCheck = next % 128;
                boolean trap = next % 2 != 0;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (trap) {
                        ((Proxy) null).superHashCode();
                    }
                    IBinder binder = null;
                    if (callback == null) {
                        next = sProxyCheck + 85;
                        sProxyCounter = next % 128;
                    } else {
                        int state = sProxyCounter;
                        next = (state & 0x15) + (state | 0x15);
                        sProxyCheck = next % 128;
                        binder = callback.asBinder();
                        if (next % 2 != 0) {
                            int length = ((Object[]) null).length;
                        }
                    }
                    _data.writeStrongBinder(binder);
                    // Code 6 matches TRANSACTION_detectRogueSSLCert; the stub answers it through
                    // the shared writeNoException tail.
                    this.mRemote.transact(6, _data, _reply, 0);
                    _reply.readException();
                } catch (Throwable e) {
                    _reply.recycle();
                    _data.recycle();
                    throw e;
                }
                _reply.recycle();
                _data.recycle();
            }

            @Override
            public boolean isDebugged() throws RemoteException {
                // sProxyCheck becomes (sProxyCounter + 57) % 128; from 1 that is 58.
                int next = sProxyCounter + 57;
                sProxyCheck = next % 128;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                boolean nonZero;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // _result starts false and is set true only when the reply int is nonzero, so
                    // any nonzero value, not just 1, counts as true.
                    _result = false;
                    this.mRemote.transact(4, _data, _reply, 0);
                    _reply.readException();
                    // The int is read only after readException succeeds, matching the stub's order
                    // of status first, value second.
                    nonZero = _reply.readInt() != 0;
                } catch (Throwable e) {
                    _reply.recycle();
                    _data.recycle();
                    throw e;
                }
                // All Parcel reads finish inside the try, so the branch below works on the saved
                // flag after the reply is fully read.
                if (nonZero) {
                    next = sProxyCheck + 116 - 1;
                    sProxyCounter = next % 128;
                    int state = sProxyCounter;
                    next = (state ^ 0x57) + ((state & 0x57) << 1);
                    sProxyCheck = next % 128;
                    _result = true;
                } else {
                    next = sProxyCheck + 95;
                    sProxyCounter = next % 128;
                }
                _reply.recycle();
                _data.recycle();
                // Both pairs of lines write sProxyCounter from sProxyCheck; only the second,
                // (sProxyCheck + 89) % 128, is kept.
                int state = sProxyCheck;
                next = (state ^ 3) + ((state & 3) << 1);
                sProxyCounter = next % 128;
                state = sProxyCheck;
                next = (state & 0x59) + (state | 0x59);
                sProxyCounter = next % 128;
                return _result;
            }

            @Override
            public boolean isRootedOrJailbroken() throws RemoteException {
                int state = sProxyCounter;
                int next = ((state | 0x51) << 1) - (state ^ 0x51);
                sProxyCheck = next % 128;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                boolean nonZero;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _result = false;
                    // Code 3 matches TRANSACTION_isRootedOrJailbroken and case 3 in onTransact.
                    this.mRemote.transact(3, _data, _reply, 0);
                    _reply.readException();
                    nonZero = _reply.readInt() != 0;
                } catch (Throwable e) {
                    _reply.recycle();
                    _data.recycle();
                    throw e;
                }
                // There is no else: a zero reply leaves _result at its initial false.
                if (nonZero) {
                    state = sProxyCounter;
                    next = (state & 0x79) + (state | 0x79);
                    sProxyCheck = next % 128;
                    state = sProxyCheck;
                    next = ((state | 0x4f) << 1) - (state ^ 0x4f);
                    sProxyCounter = next % 128;
                    _result = true;
                }
                _reply.recycle();
                _data.recycle();
                state = sProxyCounter;
                // sProxyCheck becomes (sProxyCounter + 83) % 128 just before the result is
                // returned.
                next = (state ^ 0x53) + ((state & 0x53) << 1);
                sProxyCheck = next % 128;
                if (next % 2 != 0) {
                    int length = ((Object[]) null).length;
                }
                return _result;
            }

            @Override
            public void startMalwareScan(MalwareScanCallbackRemote callback) throws RemoteException {
                int state = sProxyCheck;
                // sProxyCounter becomes (sProxyCheck + 43) % 128; from the initial 0 that is 43,
                // odd, so trap starts false.
                int next = ((state | 0x2b) << 1) - (state ^ 0x2b);
                sProxyCounter = next % 128;
                boolean trap = next % 2 == 0;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (trap) {
                        ((Proxy) null).superHashCode();
                    }
                    IBinder binder = null;
                    if (callback != null) {
                        state = sProxyCounter;
                        next = (state ^ 0x3b) + ((state & 0x3b) << 1);
                        sProxyCheck = next % 128;
                        binder = callback.asBinder();
                        if (next % 2 != 0) {
                            int division = 93 / 0;
                        }
                    } else {
                        next = sProxyCounter + 17;
                        sProxyCheck = next % 128;
                    }
                    _data.writeStrongBinder(binder);
                    // Code 2 matches TRANSACTION_startMalwareScan; the stub reads the binder back
                    // with MalwareScanCallbackRemote.Stub.asInterface, not the
                    // ThreatCallbackRemote one.
                    this.mRemote.transact(2, _data, _reply, 0);
                    _reply.readException();
                } catch (Throwable e) {
                    _reply.recycle();
                    _data.recycle();
                    throw e;
                }
                _reply.recycle();
                _data.recycle();
                // Both pairs of lines write sProxyCheck from the same sProxyCounter, so only
                // (sProxyCounter + 93) % 128 is kept.
                state = sProxyCounter;
                next = (state ^ 0x6b) + ((state & 0x6b) << 1);
                sProxyCheck = next % 128;
                state = sProxyCounter;
                next = (state ^ 0x5d) + ((state & 0x5d) << 1);
                sProxyCheck = next % 128;
            }

            @Override
            public void stopDetecting(ThreatCallbackRemote callback) throws RemoteException {
                // sProxyCounter becomes (sProxyCheck + 15) % 128; from 0 that is 15, odd, so trap
                // starts false.
                int next = sProxyCheck + 15;
                sProxyCounter = next % 128;
                boolean trap = next % 2 == 0;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (trap) {
                        int division = 51 / 0;
                    }
                    IBinder binder;
                    int state;
                    if (callback == null) {
                        binder = null;
                        state = sProxyCounter;
                        next = ((state | 0x65) << 1) - (state ^ 0x65);
                        sProxyCheck = next % 128;
                    } else {
                        state = sProxyCheck;
                        next = ((state | 0x27) << 1) - (state ^ 0x27);
                        sProxyCounter = next % 128;
                        binder = callback.asBinder();
                        state = sProxyCheck;
                        next = ((state | 0x31) << 1) - (state ^ 0x31);
                        sProxyCounter = next % 128;
                    }
                    _data.writeStrongBinder(binder);
                    // Code 1 matches TRANSACTION_stopDetecting; as with the other void calls, the
                    // reply holds only the exception status.
                    this.mRemote.transact(1, _data, _reply, 0);
                    _reply.readException();
                } catch (Throwable e) {
                    _reply.recycle();
                    _data.recycle();
                    throw e;
                }
                _reply.recycle();
                _data.recycle();
            }

            /**
             * Returns Object's hashCode for this Proxy, regardless of any override.
             */
            private int superHashCode() {
                return super.hashCode();
            }
        }

        /**
         * Returns the hashCode inherited through Binder for this stub, regardless of any override
         * in a subclass.
         */
        private int superHashCode() {
            return super.hashCode();
        }
    }
}
