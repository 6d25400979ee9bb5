package com.dorbeno.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

public class CrashHandler$Receiver extends BroadcastReceiver
{

  private static final String broadcastPermission = null;

  public static void register(Context ctx)
  {
    IntentFilter crashReportFilter = new IntentFilter("dorbeno.action.CRASH");
    String requiredPermission = broadcastPermission;
    Handler handler = CsUtils.startLooperHandler();
    ctx.registerReceiver(new CrashHandler$Receiver(), crashReportFilter, requiredPermission, handler);
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    String pkg = intent.getStringExtra("pkg");
    Object exObject;
    try
    {
      exObject = intent.getSerializableExtra("exception");
    }
    catch (RuntimeException e)
    {
      return;
    }
    if (exObject != null && !(exObject instanceof Throwable))
    {
      return;
    }
    Throwable exception = (Throwable) exObject;
    CrashHandler.getInstance().reportCrash(pkg, exception);
  }
}
