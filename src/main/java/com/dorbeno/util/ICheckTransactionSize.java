/*
 * Binder interface with two calls: a boolean probe and a call returning a List built from an
 * element size and count. Stub is the receiving side: onTransact matches codes 1 and 2, checks the
 * interface token, calls the implementation and writes no-exception plus the result. Proxy is the
 * calling side and writes the same token, codes and arguments in the same order, so both sides
 * must change together. asInterface returns the local object when it is in the same process and
 * wraps a remote binder in a Proxy otherwise.
 */
package com.dorbeno.util;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface ICheckTransactionSize extends IInterface 
{

  public abstract boolean verifyQueryContentProviderFix() throws RemoteException;
  public abstract List getData(int elemSize, int numElems) throws RemoteException;

  public static abstract class Stub extends Binder implements ICheckTransactionSize 
  {

    public Stub() {
      attachInterface(this, "com.dorbeno.util.ICheckTransactionSize");
    }

    /**
     * A null binder yields null rather than a Proxy.
     */
    public static ICheckTransactionSize asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface("com.dorbeno.util.ICheckTransactionSize");
      if (iin != null && (iin instanceof ICheckTransactionSize)) {
        return (ICheckTransactionSize) iin;
      }
      return new Proxy(obj);
    }

    public IBinder asBinder() {
      return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      boolean suc;
      switch (code) {
        case 1:
          // enforceInterface throws SecurityException when the caller wrote a different token.
          data.enforceInterface("com.dorbeno.util.ICheckTransactionSize");
          boolean _result = verifyQueryContentProviderFix();
          reply.writeNoException();
          reply.writeInt(_result ? 1 : 0);
          suc = true;
          break;

        case 2:
          data.enforceInterface("com.dorbeno.util.ICheckTransactionSize");
          // Read order is elemSize then numElems, matching the order in Proxy.getData.
          int _arg0 = data.readInt();
          int _arg1 = data.readInt();
          List _result1 = getData(_arg0, _arg1);
          reply.writeNoException();
          reply.writeList(_result1);
          suc = true;
          break;

        // Binder's interface-descriptor transaction; it answers with the descriptor string.
        case 1598968902:
          reply.writeString("com.dorbeno.util.ICheckTransactionSize");
          suc = true;
          break;

        default:
          suc = super.onTransact(code, data, reply, flags);
      }
      return suc;
    }

    static class Proxy implements ICheckTransactionSize 
    {

      private IBinder remote;

      Proxy(IBinder remote) {
        this.remote = remote;
      }

      public IBinder asBinder() {
        return remote;
      }

      public boolean verifyQueryContentProviderFix() throws RemoteException {
        boolean hasfix;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.dorbeno.util.ICheckTransactionSize");
          remote.transact(1, _data, _reply, 0);
          // Rethrows any exception the remote side wrote before its result.
          _reply.readException();
          int result = _reply.readInt();
          hasfix = result != 0;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return hasfix;
      }

      public List getData(int elemSize, int numElems) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.dorbeno.util.ICheckTransactionSize");
          _data.writeInt(elemSize);
          _data.writeInt(numElems);
          remote.transact(2, _data, _reply, 0);
          _reply.readException();
          // List elements are unmarshalled with Proxy's class loader.
          return _reply.readArrayList(getClass().getClassLoader());
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
  }
}
