/*
 * Calls SandboxServiceClient.clearKey on its own thread and ignores any Exception it throws.
 */
package com.dorbeno.util;

import android.content.Context;

import com.dorbeno.csshared.SandboxServiceClient;

final class KeyClearThread extends Thread
{
  final Context context;

  KeyClearThread(String name, Context context)
  {
    super(name);
    this.context = context;
  }

  @Override
  public final void run()
  {
    try
    {
      SandboxServiceClient.clearKey(this.context);
    } catch (Exception ignored) {
    }
  }
}
