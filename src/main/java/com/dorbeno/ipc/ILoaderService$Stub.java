package com.dorbeno.ipc;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class ILoaderService$Stub extends Binder implements ILoaderService {
    public static ILoaderService asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface iin = iBinder.queryLocalInterface("com.dorbeno.ipc.ILoaderService");
        return (iin == null || !(iin instanceof ILoaderService)) ? new ILoaderService$Stub$Proxy(iBinder) : (ILoaderService) iin;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case 1://TRANSACTION_authRequired
                {
                    Intent authIntent;
                    data.enforceInterface("com.dorbeno.ipc.ILoaderService");
                    authIntent = authRequired();
                    reply.writeNoException();
                    if (authIntent != null) {
                        reply.writeInt(1);
                        authIntent.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
            case 2://TRANSACTION_getSharedLib
                {
                    data.enforceInterface("com.dorbeno.ipc.ILoaderService");
                    String soPath = getSharedLib();
                    reply.writeNoException();
                    reply.writeString(soPath);
                    return true;
                }
            case 3://TRANSACTION_close
                {
                    data.enforceInterface("com.dorbeno.ipc.ILoaderService");
                    close();
                    reply.writeNoException();
                    return true;
                }
            case 1598968902:
                {
                    reply.writeString("com.dorbeno.ipc.ILoaderService");
                    return true;
                }
            default:
				{
					return super.onTransact(code, data, reply, flags);
				}
        }
    }

    public ILoaderService$Stub() {
        attachInterface(this, "com.dorbeno.ipc.ILoaderService");
    }
}
