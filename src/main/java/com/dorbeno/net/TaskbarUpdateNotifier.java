/*
 * Shows and hides a single status-bar notification, id 2000, asking the user to update. The static
 * starters register one instance with the Environment holder and set a mode flag; start then
 * builds the notification, opening the logout-for-update screen when policy needs logout and the
 * welcome-back screen otherwise, and stop cancels it. Installer mode suppresses it, and a set
 * uninstall flag cancels any shown one.
 */
package com.dorbeno.net;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.dorbeno.mgmt.DrawableIds;
import com.dorbeno.mgmt.RegistrationManager;
import com.dorbeno.mgmt.StringIds2;
import com.dorbeno.pkg.holder.Environment;
import com.dorbeno.policy.PolicyServices;
import com.dorbeno.ui.LogoutForUpdateActivity;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.CsUtils;
import com.dorbeno.util.LoggingActivity;

public final class TaskbarUpdateNotifier extends Environment
{
  /**
   * Static and rewritten on every startUpdateNotifierMode call, so the last caller's mode applies
   * to the single registered instance.
   */
  private static boolean csInstallerMode = false;
  private Notification notification;
  private Context context;
  private final String logTag = "TaskbarUpdateNotification";
  NotificationManager notificationManager;

  private TaskbarUpdateNotifier(Context paramContext)
  {
    this.context = paramContext;
    this.notificationManager = (NotificationManager)paramContext.getSystemService("notification");
    this.notification = new Notification(DrawableIds.statusBarIcon, paramContext.getText(StringIds2.updateNotificationTitle), 0L);
    // 0x10 is Notification.FLAG_AUTO_CANCEL, so tapping dismisses it.
    this.notification.flags = (0x10 | this.notification.flags);
  }

  public static void startUpdateNotifier(Context paramContext)
  {
    startUpdateNotifierMode(paramContext, false);
  }

  public static void startUpdateNotifierMode(Context paramContext, boolean paramBoolean)
  {
    // Registers only once; later calls keep the first instance and its context and only change the
    // mode.
    if (!Environment.isInitialized())
      Environment.init(new TaskbarUpdateNotifier(paramContext));
    csInstallerMode = paramBoolean;
  }

  @Override
  public final void start()
  {
    CsLogger.logDebug("TaskbarUpdateNotification", "showNeedUpdateNotification", new Object[0]);
    if (csInstallerMode)
    {
      CsLogger.logVerbose("TaskbarUpdateNotification", "csinstaller, aborting updates notification");
    }
    else if (CsUtils.isUninstallFlagSet(this.context))
    {
      CsLogger.logVerbose("TaskbarUpdateNotification", "uninstalling, aborting updates notification");
      stop();
    }
    else
    {
      boolean bool;
      try
      {
        bool = new PolicyServices(this.context).needsLogout();
      }
      catch (SecurityException securityException)
      {
        CsLogger.logErrorWithThrowable("TaskbarUpdateNotification", "needsLogout failed", securityException);
        // A SecurityException from the policy check is treated as needing logout, so the user is
        // sent to the logout-for-update screen.
        bool = true;
      }
      Intent localIntent;
      if (bool)
        localIntent = new Intent(this.context, LogoutForUpdateActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      else
        localIntent = new Intent(this.context, RegistrationManager.getWelcomeBackActivityClass()).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so a tap
      // opens the activity chosen on this call.
      PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 0, localIntent, PendingIntent.FLAG_CANCEL_CURRENT);
      NotificationCompat.Builder localBuilder = new NotificationCompat.Builder(this.context);
      BitmapFactory.decodeResource(this.context.getResources(), DrawableIds.updateIcon);
      localBuilder.setContentTitle(this.context.getText(StringIds2.updateNotificationTitle)).setContentText(this.context.getText(StringIds2.updateNotificationText)).setContentIntent(pendingIntent).setPriority(0).setTicker(this.context.getString(StringIds2.updateNotificationTitle)).setSmallIcon(DrawableIds.updateIcon);
      this.notification = localBuilder.build();
      this.notification.when = System.currentTimeMillis();
      // Assigning 16 replaces every flag the builder set, leaving only FLAG_AUTO_CANCEL.
      this.notification.flags = 16;
      CsLogger.logVerbose("TaskbarUpdateNotification", "showing notification id 2000, " + this.notification + " intent : " + LoggingActivity.dumpIntent(localIntent));
      // Posting again with id 2000 replaces a shown notification instead of adding another.
      this.notificationManager.notify(2000, this.notification);
    }
  }

  @Override
  public final void stop()
  {
    CsLogger.logDebug("TaskbarUpdateNotification", "hideUpdateNotification", new Object[0]);
    // Uses the same id 2000 as start, so it removes exactly that notification.
    this.notificationManager.cancel(2000);
  }
}
