/*
 * Carries the four MdmApi calls across Binder. A caller turns a bound IBinder into an MdmApi with
 * asInterface. For a binder in another process that yields a Proxy, which writes the interface
 * token and the arguments into a Parcel and transacts by number. On the service side onTransact
 * checks the token and reads the arguments in the same order. It then calls the subclass's
 * implementation and writes a no-exception header followed by the int result, which Proxy reads
 * back.
 */
package dorbeno.api.samsung.mdm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder side of MdmApi: the plug-in service extends it, and clients wrap the bound IBinder with
 * asInterface.
 */
public abstract class MdmApiStub extends Binder implements MdmApi
{
    /**
     * Interface token written by every Proxy call and checked by enforceInterface on arrival; both
     * ends must use the same string or the call is rejected.
     */
    static final String DESCRIPTOR = "dorbeno.api.samsung.mdm.MdmApi";
    /**
     * Transaction codes shared by Proxy and onTransact; changing a number on one side only would
     * route calls to the wrong method.
     */
    static final int TRANSACTION_applyProfile = 1;
    static final int TRANSACTION_setPolicy = 2;
    static final int TRANSACTION_getStatus = 3;
    static final int TRANSACTION_isActive = 4;

    public MdmApiStub()
    {
        // Registers this object under DESCRIPTOR so that queryLocalInterface on it returns the
        // stub itself for callers in the same process.
        attachInterface(this, DESCRIPTOR);
    }

    public static MdmApi asInterface(IBinder iBinder)
    {
        if (iBinder == null)
            return null;
        IInterface iin = iBinder.queryLocalInterface(DESCRIPTOR);
        // A null binder yields null; a same-process binder yields the stub, called directly
        // without parcels; any other binder is wrapped in a new Proxy.
        return (iin instanceof MdmApi) ? (MdmApi) iin : new Proxy(iBinder);
    }

    public IBinder asBinder()
    {
        return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
    {
        switch (code) {
            case TRANSACTION_applyProfile: {
                data.enforceInterface(DESCRIPTOR);
                // Arguments are read in the order Proxy wrote them: url, pkg, then the flag as an
                // int where any nonzero value means true.
                int result = applyProfile(data.readString(), data.readString(), data.readInt() != 0);
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            }
            case TRANSACTION_setPolicy: {
                data.enforceInterface(DESCRIPTOR);
                int result = setPolicy(data.readString(), data.readInt() != 0);
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            }
            case TRANSACTION_getStatus: {
                data.enforceInterface(DESCRIPTOR);
                int result = getStatus();
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            }
            case TRANSACTION_isActive: {
                data.enforceInterface(DESCRIPTOR);
                boolean result = isActive();
                reply.writeNoException();
                // Booleans travel as ints, 1 for true and 0 for false, matching the != 0 test in
                // Proxy.isActive.
                reply.writeInt(result ? 1 : 0);
                return true;
            }
            // Answers the standard descriptor query, which carries no interface token to enforce.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            default:
                // Unknown codes fall through to Binder's default handling.
                return super.onTransact(code, data, reply, flags);
        }
    }

    private static class Proxy implements MdmApi
    {
        private final IBinder remote;

        Proxy(IBinder remote)
        {
            this.remote = remote;
        }

        public IBinder asBinder()
        {
            return remote;
        }

        public int applyProfile(String url, String pkg, boolean flag) throws RemoteException
        {
            Parcel data = Parcel.obtain();
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeString(url);
            data.writeString(pkg);
            data.writeInt(flag ? 1 : 0);
            return transactForInt(TRANSACTION_applyProfile, data);
        }

        public int setPolicy(String pkg, boolean flag) throws RemoteException
        {
            Parcel data = Parcel.obtain();
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeString(pkg);
            data.writeInt(flag ? 1 : 0);
            return transactForInt(TRANSACTION_setPolicy, data);
        }

        public int getStatus() throws RemoteException
        {
            Parcel data = Parcel.obtain();
            data.writeInterfaceToken(DESCRIPTOR);
            return transactForInt(TRANSACTION_getStatus, data);
        }

        public boolean isActive() throws RemoteException
        {
            Parcel data = Parcel.obtain();
            data.writeInterfaceToken(DESCRIPTOR);
            return transactForInt(TRANSACTION_isActive, data) != 0;
        }

        // Sends data (recycled here) and reads the int result after the exception header.
        private int transactForInt(int code, Parcel data) throws RemoteException
        {
            Parcel reply = Parcel.obtain();
            try {
                remote.transact(code, data, reply, 0);
                // readException rethrows an exception the service reported, so the int is read
                // only after a clean header.
                reply.readException();
                return reply.readInt();
            } finally {
                // Recycled in finally so that a failed transact or a rethrown remote exception
                // still returns both parcels to the pool.
                reply.recycle();
                data.recycle();
            }
        }
    }
}
