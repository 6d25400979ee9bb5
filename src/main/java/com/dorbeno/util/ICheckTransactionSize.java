package com.dorbeno.util;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface ICheckTransactionSize extends IInterface 
{

  public abstract boolean verifyQueryContentProviderFix() throws RemoteException;
  public abstract List getData(int elemSize, int numElems) throws RemoteException;
}
