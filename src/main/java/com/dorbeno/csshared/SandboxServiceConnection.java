/*
 * Handles bind results for SandboxServiceClient and writes straight into its package-private
 * fields. On connect it wraps the binder in a Messenger and first sends message 1 carrying the
 * client's package name, uid and pid. It then sends any message queued while unbound and clears
 * the queue. On disconnect it nulls the messenger, so the client's next call rebinds.
 */
package com.dorbeno.csshared;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.dorbeno.util.CsLogger;

final class SandboxServiceConnection implements ServiceConnection
{
  final SandboxServiceClient client;

  SandboxServiceConnection(SandboxServiceClient client)
  {
    this.client = client;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder svc)
  {
    CsLogger.logInfo("SandboxServiceClient", "onServiceConnected");
    client.serviceMessenger = new Messenger(svc);
    Message msg;
    try
    {
      msg = Message.obtain(null, 1);
      msg.replyTo = client.replyMessenger;

      Bundle extras = new Bundle();
      extras.putString("package", client.context.getPackageName());
      extras.putLong("uid", android.os.Process.myUid());
      extras.putLong("pid", android.os.Process.myPid());

      msg.setData(extras);
      // The registration message goes out before the queued request, so the service learns the
      // caller's package, uid and pid first. If either send throws, the rest of this block is
      // skipped and pendingMessage stays as it was.
      client.serviceMessenger.send(msg);

      // deliver the message queued while the service was not bound
      if (client.pendingMessage != null)
      {
        client.serviceMessenger.send(client.pendingMessage);
        client.pendingMessage = null;
      }
      if (client.callback != null)
      {
        ClientCallback cb = client.callback;
        Context ctx = client.context;
      }
    }
    catch (RemoteException e) {
    }
  }

  @Override
  public final void onServiceDisconnected(ComponentName name)
  {
    client.serviceMessenger = null;
    if (client.callback != null)
    {
      ClientCallback cb = client.callback;
      Context ctx = client.context;
    }
  }
}
