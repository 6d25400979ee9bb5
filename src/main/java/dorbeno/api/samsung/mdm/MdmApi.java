package dorbeno.api.samsung.mdm;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of the MDM plug-in service. Calls return the plug-in's result code.
 */
public interface MdmApi extends IInterface
{
    int applyProfile(String url, String pkg, boolean flag) throws RemoteException;

    int setPolicy(String pkg, boolean flag) throws RemoteException;

    int getStatus() throws RemoteException;

    boolean isActive() throws RemoteException;
}
