/*
 * Runs in a worker started by startCalculation: it computes one package's extended info, sends it
 * as a single-entry installed-apps message, then, if computation succeeded, waits three seconds on
 * a background task and sends a boot-complete broadcast to that package. Packages with a shared
 * user ID skip the broadcast.
 */
package com.dorbeno.install;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;

import dorbeno.api.net.SendAppsInstalled;

import com.dorbeno.api.CSAPackageInfo;
import com.dorbeno.ipc.MsgHandler;
import com.dorbeno.util.BootUtils;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.LoggingIntentService;

public class CalcPackageInfoIntentService extends LoggingIntentService
{
  public CalcPackageInfoIntentService()
  {
    super("calc-package-info");
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    String str = paramIntent.getStringExtra("package_name");
    CsLogger.logDebug("calcpackageservice", "onHandleIntent, package - " + str, new Object[0]);
    CSAPackageInfoEx localCSAPackageInfoEx = null;
    try
    {
      // The true flag is the same one the package receiver passes; any failure here or in sending
      // leaves the info null or is only logged, and only a non-null result goes on to the unstop
      // step.
      localCSAPackageInfoEx = PackageManagerBase.get().getPackageInfo(str, true);
      SendAppsInstalled sendAppsInstalled = new SendAppsInstalled();
      sendAppsInstalled.pkgInfos = new CSAPackageInfo[1];
      sendAppsInstalled.pkgInfos[0] = localCSAPackageInfoEx;
      MsgHandler.send(this, sendAppsInstalled);
    }
    catch (Exception localException)
    {
      CsLogger.logErrorWithThrowable("calcpackageservice", "failed calc package", localException);
    }
    if (localCSAPackageInfoEx != null)
    {
      // Copied into a final local so the anonymous task can read it after onHandleIntent returns.
      final CSAPackageInfo pkgInfo = localCSAPackageInfoEx;
      new AsyncTask<Void, Void, Void>()
      {
        @Override
        protected Void doInBackground(Void... paramArrayOfVoid)
        {
          return unstopPackageAfterDelay();
        }

        private Void unstopPackageAfterDelay()
        {
          CsLogger.logDebug("calcpackageservice", "waiting 3 secs before unstopping package " + pkgInfo.package_name, new Object[0]);
          // Sleeps on the AsyncTask thread, so the intent service's worker is not held for the
          // delay.
          SystemClock.sleep(3000L);
          try
          {
            PackageInfo packageInfo = CalcPackageInfoIntentService.this.getPackageManager().getPackageInfo(pkgInfo.package_name, 0);
            // A fresh platform lookup is made after the delay; if the package was removed
            // meanwhile, NameNotFoundException ends the task quietly.
            if (TextUtils.isEmpty(packageInfo.sharedUserId))
              BootUtils.sendBootComplete(CalcPackageInfoIntentService.this, pkgInfo.package_name, true, false);
          }
          catch (PackageManager.NameNotFoundException localNameNotFoundException)
          {
          }
          return null;
        }
      }
      .execute(new Void[0]);
    }
  }

  /**
   * The package name travels in the package_name extra that onHandleIntent reads back.
   */
  public static void startCalculation(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("dorbeno.action.CALC_PACKAGE");
    localIntent.setClass(paramContext, CalcPackageInfoIntentService.class);
    localIntent.putExtra("package_name", paramString);
    paramContext.startService(localIntent);
  }
}
