/*
 * Binder interface in the standard AIDL layout with three calls: authRequired returns an optional
 * Intent, getSharedLib returns a string and close returns nothing. Stub is the service side, which
 * unpacks a transaction by its code and calls the implementation. Proxy is the caller side, which
 * writes the interface token, transacts and reads the reply. Both sides must agree on codes 1, 2
 * and 3 and on the descriptor string that enforceInterface checks.
 */
package com.dorbeno.ipc;

import android.content.Intent;
import android.os.IInterface;
import android.os.RemoteException;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

public interface ILoaderService extends IInterface {
    Intent authRequired() throws RemoteException;

    void close() throws RemoteException;

    String getSharedLib() throws RemoteException;

    public static abstract class Stub extends Binder implements ILoaderService {
        /**
         * Returns the local object directly when the binder lives in this process and implements
         * the interface. Otherwise it wraps the binder in a Proxy so calls are marshalled, and a
         * null binder gives null.
         */
        public static ILoaderService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iin = iBinder.queryLocalInterface("com.dorbeno.ipc.ILoaderService");
            return (iin == null || !(iin instanceof ILoaderService)) ? new Stub.Proxy(iBinder) : (ILoaderService) iin;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1://TRANSACTION_authRequired
                    {
                        Intent authIntent;
                        data.enforceInterface("com.dorbeno.ipc.ILoaderService");
                        authIntent = authRequired();
                        reply.writeNoException();
                        // A leading int tells whether an Intent follows, 1 for present and 0 for
                        // null, and Proxy.authRequired reads the same flag before unparcelling.
                        // The writeToParcel flag 1 is PARCELABLE_WRITE_RETURN_VALUE.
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
                // This code equals Binder.INTERFACE_TRANSACTION, and the stub answers it with its
                // descriptor without checking a token.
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

        /**
         * Registering itself under the descriptor is what lets asInterface find this object in the
         * same process.
         */
        public Stub() {
            attachInterface(this, "com.dorbeno.ipc.ILoaderService");
        }

        static class Proxy implements ILoaderService {
            private IBinder remote;

            Proxy(IBinder iBinder) {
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
        			// readException rethrows any exception the service side wrote into the reply,
        			// so the result is read only after a normal return.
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

            /**
             * Waits for a reply even though nothing is returned, so an exception from the service
             * still surfaces here.
             */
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
    }
}
