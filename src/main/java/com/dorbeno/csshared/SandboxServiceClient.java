/*
 * Talks to a separate sandbox app in two ways. Instance methods send numbered Messenger messages
 * to its bound service, and static helpers query or insert rows through its content provider or
 * send intents. Each sender checks serviceMessenger. If it is null, or the send throws
 * RemoteException, the message goes into pendingMessage and doBindService starts and binds the
 * service; SandboxServiceConnection later sets serviceMessenger and sends the stored message. Only
 * one message is held at a time, so a second unsent message replaces the first.
 */
package com.dorbeno.csshared;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.dorbeno.util.CsLogger;
import com.dorbeno.util.CsUtils;

import java.util.List;
import java.util.Vector;

public final class SandboxServiceClient
{
  /**
   * Public and not final. Reassigning it changes only queryCommand, because the Uri fields below
   * are parsed from their own literals.
   */
  public static String uriPrefix = "content://com.dorbeno.sandbox/";
  public static Uri keyUri = Uri.parse("content://com.dorbeno.sandbox/key");
  /**
   * lockSandbox and isSandboxLocked both append /sandbox to this URI, so they write and read the
   * same path.
   */
  public static Uri stateUri = Uri.parse("content://com.dorbeno.sandbox/state");

  public static Uri supportedFeaturesUri = Uri.parse("content://com.dorbeno.sandbox/supportedsbfeatures");
  private static Uri warnsUri = Uri.parse("content://com.dorbeno.sandbox/warns");
  private static Uri alertsUri = Uri.parse("content://com.dorbeno.sandbox/alerts");

  private final static String DORBENO_TAG = "SandboxServiceClient";
  /**
   * Wall-clock milliseconds of the last clearKey call in this process, and 0 until one happens. It
   * is static, so all clients share it.
   */
  static long lastKeyClearTime = 0L;
  Context context;
  /**
   * IncomingHandler reads this flag: message 100 ends the process only when it is false.
   */
  boolean trusted;
  /**
   * Set by onServiceConnected and cleared by onServiceDisconnected; every sender and isConnected
   * test it for null.
   */
  Messenger serviceMessenger = null;
  /**
   * Raised only when bindService returns true. No method here lowers it, so it can stay true after
   * a disconnect.
   */
  public boolean bound = false;
  /**
   * Holds at most one message waiting for the connection; a later unsent message overwrites it.
   */
  Message pendingMessage = null;
  ClientCallback callback = null;
  /**
   * Set as replyTo on every outgoing message, so messages sent back through it reach
   * IncomingHandler.
   */
  final Messenger replyMessenger = new Messenger(new IncomingHandler(this));
  /**
   * Passed to bindService; its callbacks fill in serviceMessenger and flush pendingMessage.
   */
  private ServiceConnection serviceConnection = new SandboxServiceConnection(this);

  /**
   * The context is kept for binding, and its package name sets trusted. For example,
   * com.dorbeno.app is trusted and a package without that prefix is not.
   */
  public SandboxServiceClient(Context context)
  {
    trusted = false;
    this.context = context;
    if (this.context.getPackageName().startsWith("com.dorbeno"))
      trusted = true;
  }

  /**
   * Sends message 100 and returns nothing, so callers cannot tell a direct send from a queued one.
   */
  public final void killService()
  {
    CsLogger.logInfo(DORBENO_TAG, "killService");
    Message msg = Message.obtain(null, 100);
    msg.replyTo = replyMessenger;
    if (serviceMessenger == null)
    {
      pendingMessage = msg;
      doBindService();
    }
    else {
      try {
        serviceMessenger.send(msg);
      } catch (RemoteException e) {
        // RemoteException means the remote side is gone, so rebind and keep the message for
        // onServiceConnected to deliver.
        doBindService();
        pendingMessage = msg;
      }
    }
  }

  /**
   * Sends message 3. Returns true only when the message went to a live messenger; false means it
   * was queued and a bind was started, not that it was dropped.
   */
  public final boolean focus()
  {
    CsLogger.logInfo(DORBENO_TAG, "focus");
    Message msg = Message.obtain(null, 3);
    msg.replyTo = replyMessenger;

    boolean r = false;
    if (serviceMessenger == null)
    {
      doBindService();
      pendingMessage = msg;
    }
    else
      try {
        CsLogger.logInfo(DORBENO_TAG, "mService: " + serviceMessenger);
        serviceMessenger.send(msg);
        r = true;
      }
      catch (RemoteException e)
      {
        doBindService();
        pendingMessage = msg;
      }
    return r;
  }

  /**
   * Sends message 7 with the text under the key msg; the return value follows the same rule as
   * focus.
   */
  public final boolean toast(String message)
  {
    CsLogger.logInfo(DORBENO_TAG, "toast");
    Message msg = Message.obtain(null, 7);

    boolean r = false;

    Bundle extras = new Bundle();
    extras.putString("msg", message);
    msg.setData(extras);
    msg.replyTo = replyMessenger;
    if (serviceMessenger == null)
    {
      doBindService();
      pendingMessage = msg;
    }
    else
      try {
        CsLogger.logInfo(DORBENO_TAG, "mService: " + serviceMessenger);
        serviceMessenger.send(msg);
        r = true;
      }
      catch (RemoteException e)
      {
        doBindService();
        pendingMessage = msg;
      }
    return r;
  }

  /**
   * Sends message 103, queuing it when not connected.
   */
  public final void refocusSandbox()
  {
    CsLogger.logInfo(DORBENO_TAG, "refocus_sandbox");
    Message msg = Message.obtain(null, 103);
    msg.replyTo = replyMessenger;
    if (serviceMessenger == null)
    {
      doBindService();
      pendingMessage = msg;
    }
    else
      try {
        serviceMessenger.send(msg);
      }
      catch (RemoteException e)
      {
        doBindService();
        pendingMessage = msg;
      }
  }

  /**
   * Sends message 5, queuing it when not connected.
   */
  public final void refocus()
  {
    CsLogger.logInfo(DORBENO_TAG, "refocus");
    Message msg = Message.obtain(null, 5);
    msg.replyTo = replyMessenger;
    if (serviceMessenger == null)
    {
      doBindService();
      pendingMessage = msg;
    }
    else
      try {
        serviceMessenger.send(msg);
      }
      catch (RemoteException e)
      {
        doBindService();
        pendingMessage = msg;
      }
  }

  public final void requestSandboxRefocus()
  {
    // Logs the same text as refocusSandbox but sends message 6, not 103.
    CsLogger.logInfo(DORBENO_TAG, "refocus_sandbox");
    Message msg = Message.obtain(null, 6);
    msg.replyTo = replyMessenger;
    if (serviceMessenger == null)
    {
      doBindService();
      pendingMessage = msg;
    }
    else
      try {
        serviceMessenger.send(msg);
      }
      catch (RemoteException e)
      {
        doBindService();
        pendingMessage = msg;
      }
  }

  /**
   * Starts the service before binding, so it keeps running after this client unbinds. Flag 1 is
   * Context.BIND_AUTO_CREATE. It uses the same explicit component as startSandboxService.
   */
  public final void doBindService()
  {
    CsLogger.logInfo(DORBENO_TAG, "doBindService");
    if (callback != null)
    {
      ClientCallback cb = callback;
      Context ctx = context;
    }

    Intent intent = new Intent();
    intent.setComponent(new ComponentName("com.dorbeno.sandbox", "com.dorbeno.sandbox.SandboxService"));

    context.startService(intent);
    // If bindService returns false, bound stays unchanged and the pending message waits until a
    // later bind succeeds.
    if (context.bindService(intent, serviceConnection, 1)) {
      bound = true;
    }
  }

  /**
   * True only between onServiceConnected and onServiceDisconnected; bound can be true while this
   * is still false.
   */
  public final boolean isConnected()
  {
    return serviceMessenger != null;
  }

  //查询Sandbox自检结果
  public static String selfTest(Context context)
  {
    return queryCommand(context, "SELFTEST");
  }

  /**
   * Returns column 0 of the first row, or null when the provider gives no cursor or no rows. The
   * cursor is closed in finally even if reading throws.
   */
  private static String queryCommand(Context context, String command)
  {
    String result = null;
    Cursor cursor = context.getContentResolver().query(Uri.parse(uriPrefix + command), null, null, null, null);

    if (cursor != null) {
      try {
        if (cursor.moveToFirst()) {
          result = cursor.getString(0);
        }
      }
      finally {
        cursor.close();
      }
    }
    return result;
  }

  //检测是否存在密钥
  public static boolean hasKey(Context ctx)
  {
    // A null cursor counts as no key.
    Cursor cursor = ctx.getContentResolver().query(keyUri, null, null, null,null);
    if (cursor == null) {
      return false;
    }

    String key = null;
    if (cursor.getCount() > 0) {
      cursor.moveToFirst();
      key = cursor.getString(0);
    }

    if (cursor != null) {
      cursor.close();
    }

    // Null and empty both count as absent, so the empty value that clearKey writes reads back here
    // as no key.
    boolean hasKey = (key != null) && (key.length() > 0);

    return hasKey;
  }

  //删除密钥
  public static void clearKey(Context ctx)
  {
    CsLogger.logVerbose(DORBENO_TAG, "clearKey");

    ContentResolver cr = ctx.getContentResolver();
    ContentValues cv = new ContentValues();

    // Clears by inserting an empty key value rather than deleting the row, then records the time
    // in lastKeyClearTime.
    cv.put("key", "");
    cr.insert(keyUri, cv);

    lastKeyClearTime = System.currentTimeMillis();
  }

  //锁定sandbox
  public static void lockSandbox(Context ctx)
  {
    CsLogger.logVerbose(DORBENO_TAG, "lockSandbox");

    // Writes lock=locked to the same state row that isSandboxLocked reads.
    Uri uri = Uri.parse(stateUri.toString() + "/sandbox");
    ContentValues cv = new ContentValues();
    cv.put("lock", "locked");

    ctx.getContentResolver().insert(uri, cv);
  }

  //需要时启动Sandbox认证界面
  public static boolean requestAuthIfNeeded(Activity activity, Intent origIntent, boolean multiInstance)
  {
    // Returns true whenever auth was needed, even if no auth screen could be started. No key leads
    // to the LOGIN action, and a key with a locked sandbox leads to UNLOCK. isSandboxLocked throws
    // RuntimeException when the provider gives no cursor, and that exception propagates out of
    // this method.
    boolean bringupSandboxAuth = true;
    Intent sandboxAuthIntent = null;

    //判断sandbox是否在运行
    if (!hasKey(activity))
    {
      CsLogger.logInfo(DORBENO_TAG, "calling auth (sandbox off)");
      sandboxAuthIntent =  new Intent("dorbeno.intent.LOGIN");
    }
   //判断sandbox是否锁定
    else if (isSandboxLocked(activity))
    {
      CsLogger.logInfo(DORBENO_TAG, "calling auth (sandbox locked)");
      sandboxAuthIntent = new Intent("dorbeno.intent.UNLOCK");
    }
    else
    {
      bringupSandboxAuth = false;
    }

    if (bringupSandboxAuth)
    {
      // Resolving first confirms that some activity handles the action; if none does, the caller
      // is finished and no auth screen appears.
      ResolveInfo authInfo = activity.getPackageManager().resolveActivity(sandboxAuthIntent, 0);
      if (authInfo == null)
      {
        CsLogger.logErrorPlain(DORBENO_TAG, "Sandbox auth activity not found.");
        activity.finish();
      }
      //校验认证界面所属应用的签名
      else if (activity.getPackageManager().checkSignatures(activity.getPackageName(), authInfo.activityInfo.packageName) != 0)
      {
        CsLogger.logErrorPlain(DORBENO_TAG, "Spoofed sandbox.");
        activity.finish();
      }
      else if (!multiInstance)
      {
        CsLogger.logVerbose(DORBENO_TAG, String.format("origPendingIntent - activity %s, action %s", new Object[] { activity.getClass(), origIntent.getAction() }));

        // The original intent travels inside a one-shot PendingIntent, so the auth screen can
        // relaunch it once. FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with request
        // code 0 and an equal intent.
        sandboxAuthIntent.putExtra("origPendingIntent", PendingIntent.getActivity(activity, 0, origIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT));

        activity.startActivity(sandboxAuthIntent);
        activity.finish();
      }
      else
      {
        // In multi-instance mode the caller is not finished and no original intent is attached;
        // the existing auth screen is brought to the front instead.
        sandboxAuthIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        try
        {
          ComponentName cn = new ComponentName("com.dorbeno.sandbox", "com.dorbeno.sandbox.AuthActivityMultiInstance");
          // getActivityInfo throws when the component is absent. In that case setComponent never
          // runs, and the intent falls back to implicit resolution of its action.
          activity.getPackageManager().getActivityInfo(cn, 0); sandboxAuthIntent.setComponent(cn);
        }
        catch (Exception e)
        {
          CsLogger.logErrorWithThrowable(DORBENO_TAG, "failed routing to AuthActivityMultiInstance", e);
        }
        activity.startActivity(sandboxAuthIntent);
      }
    }

    return bringupSandboxAuth;
  }

  //获取sandbox是否锁住的状态
  public static boolean isSandboxLocked(Context context)
  {
    // Unlike hasKey, this treats a null cursor as a disabled sandbox and throws. No rows, or any
    // value other than locked, means unlocked.
    Uri uri = Uri.parse(stateUri.toString() + "/sandbox");
    String locked = null;
    Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);

    if (cursor == null) {
      throw new RuntimeException("sandbox disabled");
    }

    if (cursor.getCount() > 0) {
      cursor.moveToFirst();
      locked = cursor.getString(0);
    }

    if (cursor != null) {
      cursor.close();
    }

    return "locked".equals(locked);
  }


  //获取Sandbox支持的特性
  public static String getSupportedFeatures(Context context)
  {
    // Returns an empty string when there is no cursor or no rows. Otherwise it joins columns 0 and
    // 1 of the first row with a semicolon: values a and b give a;b, and a null column becomes the
    // text null.
    Cursor c = context.getContentResolver().query(supportedFeaturesUri, null, null, null, null);

    String s = "";
    if (c == null) {
      return s;
    }

    if (c.getCount() > 0) {
      c.moveToFirst();
      s = c.getString(0) + ";" + c.getString(1);
    }

    if (c != null) {
      c.close();
    }

    return s;
  }

  //启动Sandbox服务
  public static void startSandboxService(Context context)
  {
    // Starts the service without binding, so no messenger is set up and pendingMessage is not
    // sent.
    Intent intent = new Intent();
    intent.setComponent(new ComponentName("com.dorbeno.sandbox", "com.dorbeno.sandbox.SandboxService"));
    context.startService(intent);
  }

  /**
   * Stores the locked state first, then broadcasts the lock command to every receiver of the
   * action. It then opens DPILocked with NEW_TASK, which startActivity requires when the context
   * is not an activity.
   */
  public static void lockAndShowLockScreen(Context context)
  {
    lockSandbox(context);
    Intent lockIntent = new Intent("com.dorbeno.sandbox.RUNNING_CMD");
    lockIntent.putExtra("command", "lock");
    lockIntent.putExtra("locked", "locked");
    context.sendBroadcast(lockIntent);

    Intent dpiIntent = new Intent("android.intent.action.MAIN");
    dpiIntent.setComponent(new ComponentName("com.dorbeno.sandbox", "com.dorbeno.sandbox.DPILocked"));
    dpiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);
    context.startActivity(dpiIntent);
  }

  /**
   * Same command as lockAndShowLockScreen, but only the package named by CsUtils.addDorbenoPrefix
   * receives it, and the stored state is left unchanged.
   */
  public static void sendLockCommand(Context context, String packageName)
  {
    Intent lockIntent = new Intent("com.dorbeno.sandbox.RUNNING_CMD");
    lockIntent.setPackage(CsUtils.addDorbenoPrefix(packageName));
    lockIntent.putExtra("command", "lock");
    lockIntent.putExtra("locked", "locked");
    context.sendBroadcast(lockIntent);
  }

  /**
   * Returns an empty list when there is no cursor or the cursor has no rows.
   */
  public static List getAlerts(Context context)
  {
    // Collects column 0 of every row in order. The early return inside try still runs finally, so
    // the cursor is closed on every path.
    List vpnProblemNames = new Vector();
    Cursor c = context.getContentResolver().query(alertsUri, null, null, null, null);
    if (c != null)
    {
      try
      {
        if (!c.moveToFirst())
          return vpnProblemNames;
        do {
          vpnProblemNames.add(c.getString(0));
        } while (c.moveToNext());
      }
      finally {
        c.close();
      }
    }
    return vpnProblemNames;
  }
}
