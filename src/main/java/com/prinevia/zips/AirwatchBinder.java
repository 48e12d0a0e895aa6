package com.prinevia.zips;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import c.a.a.a.a_2;

/**
 * Binder that AirwatchService hands to the AirWatch agent. Every call first checks that the caller
 * is the agent. The agent asks for one threat's forensic JSON by uuid, or passes its callback to
 * receive the last threat followed by the done signal.
 */
class AirwatchBinder extends Binder {
    static final String DESCRIPTOR = "com.prinevia.zips.AirwatchBinder";
    static final int TRANSACTION_GET_THREAT_DETAILS = FIRST_CALL_TRANSACTION;
    static final int TRANSACTION_REQUEST_THREATS = FIRST_CALL_TRANSACTION + 1;

    private final AirwatchService service;

    AirwatchBinder(AirwatchService service) {
        this.service = service;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code == TRANSACTION_GET_THREAT_DETAILS) {
            data.enforceInterface(DESCRIPTOR);
            service.verifyCallerSignature(service);
            String json = service.getThreatForensicJson(data.readString());
            reply.writeNoException();
            reply.writeString(json);
            return true;
        } else if (code == TRANSACTION_REQUEST_THREATS) {
            data.enforceInterface(DESCRIPTOR);
            service.verifyCallerSignature(service);
            service.sendLastThreat(a_2.Stub.asInterface(data.readStrongBinder()));
            reply.writeNoException();
            return true;
        }
        return super.onTransact(code, data, reply, flags);
    }
}
