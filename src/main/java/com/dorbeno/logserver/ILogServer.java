/*
 * Binder interface that returns a list of strings for a given number of seconds, in the standard
 * AIDL shape. A caller turns an IBinder into an ILogServer with Stub.asInterface, which hands back
 * the local object when the binder lives in the same process and otherwise wraps it in Proxy.
 * Proxy.getLastLogs packs an interface token and the seconds count into a Parcel and transacts. On
 * the serving side, Stub.onTransact checks the token, calls the concrete getLastLogs and writes
 * the list back. The argument and reply order on both sides must match exactly.
 */
package com.dorbeno.logserver;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface ILogServer extends IInterface {

    List getLastLogs(int seconds) throws RemoteException;

    public static abstract class Stub extends Binder implements ILogServer {
        /**
         * Must equal the token that Proxy writes as a literal in getLastLogs, or enforceInterface
         * on the serving side throws.
         */
        private static final String DESCRIPTOR = "com.dorbeno.logserver.ILogServer";
        static final int TRANSACTION_getLastLogs = IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ILogServer interface, generating a proxy
         * if needed.
         */
        public static ILogServer asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            // Only a local Binder with this descriptor attached returns an object here; a remote
            // binder yields null, so a Proxy is built.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && (iin instanceof ILogServer)) {
                return (ILogServer) iin;
            }

            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            List<String> _result;
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_getLastLogs: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    _result = this.getLastLogs(_arg0);
                    // The no-exception marker must come before the list, because the proxy calls
                    // readException before reading the list.
                    reply.writeNoException();
                    reply.writeStringList(_result);
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        static class Proxy implements ILogServer {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public List getLastLogs(int seconds) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.dorbeno.logserver.ILogServer");
                    _data.writeInt(seconds);
                    // Flags 0 makes this a blocking call that waits for the reply.
                    remote.transact(Stub.TRANSACTION_getLastLogs, _data, _reply, 0);
                    _reply.readException();
                    return _reply.createStringArrayList();
                } finally {
                    // Both parcels return to the pool even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
