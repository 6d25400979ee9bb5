package com.dorbeno.util;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

class ICheckTransactionSize$Stub$Proxy implements ICheckTransactionSize 
{

  private IBinder remote;

  ICheckTransactionSize$Stub$Proxy(IBinder remote) {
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
      return _reply.readArrayList(getClass().getClassLoader());
    } finally {
      _reply.recycle();
      _data.recycle();
    }
  }
}
