package com.dorbeno.ipc;

import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class ILoaderService$Stub$Proxy implements ILoaderService {
    private IBinder remote;

    ILoaderService$Stub$Proxy(IBinder iBinder) {
        remote = iBinder;
    }

    public IBinder asBinder() {
        return remote;
    }

    public Intent authRequired() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.dorbeno.ipc.ILoaderService");
            remote.transact(1, data, reply, 0);
			reply.readException();
            return 0 != reply.readInt() ? (Intent) Intent.CREATOR.createFromParcel(reply) : null;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public String getSharedLib() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.dorbeno.ipc.ILoaderService");
            remote.transact(2, data, reply, 0);
			reply.readException();
            String result = reply.readString();
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public void close() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.dorbeno.ipc.ILoaderService");
            remote.transact(3, data, reply, 0);
			reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
