package com.dorbeno.ipc;

import android.content.Intent;
import android.os.IInterface;
import android.os.RemoteException;

public interface ILoaderService extends IInterface {
    Intent authRequired() throws RemoteException;

    void close() throws RemoteException;

    String getSharedLib() throws RemoteException;
}
