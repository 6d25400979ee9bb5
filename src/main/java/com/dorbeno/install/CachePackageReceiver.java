/*
 * Reacts to package broadcasts: a removal that is not part of a replace drops the package from the
 * cache, while any other action recomputes the package's info, but only when the policy service is
 * already running and the policy covers that package.
 */
package com.dorbeno.install;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;

import com.dorbeno.policy.CSAPolicyManager$Service;
import com.dorbeno.policy.ICSAPolicyManager;
import com.dorbeno.util.CsLogger;

import java.io.IOException;

public class CachePackageReceiver extends BroadcastReceiver
{
  @Override
  public void onReceive(Context paramContext, Intent paramIntent)
  {
    CsLogger.logInfo("CSA_pm", "Data: " + paramIntent.getData());
    CsLogger.logInfo("CSA_pm", "Action: " + paramIntent.getAction());
    // For a package URI the scheme-specific part is the bare package name, which keys the cache.
    String str = paramIntent.getData().getSchemeSpecificPart();
    CsLogger.logInfo("CSA_pm", "Package: " + str);
    if ("android.intent.action.PACKAGE_REMOVED".equals(paramIntent.getAction()))
    {
      // REPLACING is true during an update, when an add broadcast follows, so the cache entry is
      // kept.
      if (!paramIntent.getBooleanExtra("android.intent.extra.REPLACING", false))
        PkgUtils.removeFromCache(paramContext, str);
      return;
    }
    // peekService returns a binder only for an already running service and never starts it, so a
    // null result skips the whole check.
    IBinder localIBinder = peekService(paramContext, new Intent(paramContext, CSAPolicyManager$Service.class));
    if (localIBinder != null)
    {
      try
      {
        if (ICSAPolicyManager.Stub.asInterface(localIBinder).isInPolicy(str))
          PackageManagerBase.get().getPackageInfo(str, true);
      }
      catch (PackageManager.NameNotFoundException localNameNotFoundException)
      {
      }
      catch (IOException localIOException)
      {
      }
      catch (RemoteException remoteException)
      {
      }
    }
  }
}
