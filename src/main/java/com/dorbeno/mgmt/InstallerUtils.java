/*
 * Decides which setup step comes next for a client that depends on a separate sandbox package, and
 * sends the user there. routeInstall checks whether the sandbox is installed, registered, current
 * and already downloaded. From that it either opens the main screen, registers, or starts the
 * download, allow-sources, install or registration activity, finishing the calling activity in
 * every branch. registerWithSandbox hands the stored credentials to the sandbox in an ordered
 * broadcast. When that broadcast completes, it clears local prefs, deletes the downloaded apk and
 * opens the main screen.
 */
package com.dorbeno.mgmt;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import dorbeno.api.sandbox.SandboxLogout;

import com.dorbeno.csshared.Prefs;
import com.dorbeno.ipc.MsgHandler;
import com.dorbeno.net.SandboxInstallChecker;
import com.dorbeno.policy.CSAPolicyManager;

import java.io.File;

public final class InstallerUtils
{
   /**
    * Registers this client's space with the sandbox, then launches the main activity.
    */
   public static void registerWithSandbox(final Activity a)
   {
      // The intent is limited to the sandbox package. FLAG_INCLUDE_STOPPED_PACKAGES lets it reach
      // a sandbox that has never been started or was force-stopped.
      Intent regIntent = new Intent("dorbeno.action.REGISTER");
      regIntent.setPackage("com.dorbeno.sandbox");
      regIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
      regIntent.putExtra("key", Prefs.getPassword());
      regIntent.putExtra("spaceid", Prefs.getSpaceId());
      regIntent.putExtra("acc", Prefs.getAccount());
      regIntent.putExtra("host", Prefs.getPrefs().getString("host", null));
      Log.d("installer.utils", "register - " + Prefs.getSpaceId());
      // The final receiver runs only after the ordered broadcast has passed through the sandbox's
      // receivers, so cleanup and launch wait until the registration values were delivered.
      a.sendOrderedBroadcast(regIntent, null, new BroadcastReceiver()
         {
            @Override
            public final void onReceive(Context context, Intent intent)
            {
               // Prefs are wiped only when they are stored locally, after their values have been
               // sent above.
               if (Prefs.isLocalPrefs())
               {
                  Prefs.getPrefs().clear();
               }

               // remove the downloaded sandbox package
               File f = new File(context.getApplicationInfo().dataDir + "/downloads/" + "dl-com.dorbeno.sandbox.apk");
               // The result of delete is ignored, so a missing file is not treated as an error.
               f.delete();

               launchMain(a);
            }
         }, null, 0, null, null);
   }

   /**
    * Finishing the caller keeps the installer screen off the back stack.
    */
   public static void launchMain(Activity a)
   {
      a.startActivity(new Intent("dorbeno.action.MAIN"));
      a.finish();
   }

   public static void routeInstall(Activity a)
   {
      boolean isInstalled = SandboxInstallChecker.isSandboxInstalled(a);
      Log.d("installer.utils", "sandbox installed " + isInstalled);
      
      boolean isRegistered = SandboxInstallChecker.isSandboxRegistered(a);
      Log.d("installer.utils", "sandbox registered " + isRegistered);
      // Cases: installed and registered goes to main. Installed and current registers. Installed,
      // old and not downloaded goes to DownloadNewSandboxActivity. A downloaded apk goes to
      // AllowSourcesActivity or InstallSandboxActivity. Not installed and not downloaded goes to
      // RegActivity.
      if (isInstalled && isRegistered)
      {
         Log.d("installer.utils", "All is good, moving to sandbox");
         launchMain(a);
      }
      else
      {
         boolean isUpToDate = SandboxInstallChecker.hasDelegateActivity(a);
         Log.d("installer.utils", "sandbox up to date " + isUpToDate);
         
         boolean regDownloaded = SandboxInstallChecker.hasSandboxApkDownload(a);
         Log.d("installer.utils", "sandbox downloaded " + regDownloaded);
         if (isInstalled)
         {
            if (isUpToDate)
            {
               /*
                * Have sandbox already but need to register
                */
               registerWithSandbox(a);
               // The activity is finished now, while the broadcast is still pending; the receiver
               // keeps a and starts the main screen from it later.
               a.finish();
               return;
            }

            /*
             * Installed but old, need to download a new sandbox
             */
            Log.d("installer.utils", "client was upgraded before sandbox, need to download new sandbox");
            // The sandbox is logged out before a newer version replaces it.
            MsgHandler.send(a, new SandboxLogout());
            
            // When the new apk is already downloaded, control falls through to the install branch
            // below.
            if (!regDownloaded)
            {
               a.startActivity(new Intent(a, DownloadNewSandboxActivity.class));
               a.finish();
               return;
            }
         }

         if (regDownloaded)
         {
            // A downloaded apk can only be installed with unknown sources allowed, so the user is
            // sent to enable that first.
            if (!CSAPolicyManager.querySystemSetting(a, "install_non_market_apps"))
            {
               a.startActivity(new Intent(a, AllowSourcesActivity.class));
               a.finish();
            }
            else
            {
               a.startActivity(new Intent(a, InstallSandboxActivity.class));
               a.finish();
            }
         }
         else
         {
            a.startActivity(new Intent(a, RegActivity.class));
            a.finish();
         }
      }
   }
}
