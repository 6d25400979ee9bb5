package com.dorbeno.csshared;

import android.os.Handler;
import android.os.Message;

/**
 * Handles service replies on the Looper of the thread that built the client.
 */
final class IncomingHandler extends Handler
{
  final SandboxServiceClient client;

  IncomingHandler(SandboxServiceClient client)
  {
    super();
    this.client = client;
  }

  @Override
  public final void handleMessage(Message msg)
  {
    switch (msg.what) {
    case 100:
      // kill request: only exit when not running inside a dorbeno package
      if (!client.trusted)
        System.exit(0);
      break;
    default:
      super.handleMessage(msg);
      break;
    }
  }
}
