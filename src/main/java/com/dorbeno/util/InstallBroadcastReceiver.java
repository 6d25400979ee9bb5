/*
 * Base receiver that passes package installs and removals to onPackageChanged. register stores the
 * context and unregister uses that same context, so register must come first. A removal that is
 * part of a replacement is skipped, and the added broadcast then reports the update with replacing
 * true.
 */
package com.dorbeno.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/** registers itself at register time and unregisters itself at unregister
 * By default receiver runs in main app thread
 */
public abstract class InstallBroadcastReceiver extends BroadcastReceiver 
{

  protected Context context;

  protected abstract void onPackageChanged(String name, boolean added, boolean replacing);

  /** register receiver with context*/
  public InstallBroadcastReceiver register(Context context) {
    this.context = context;
    IntentFilter filter = new IntentFilter("android.intent.action.PACKAGE_ADDED");
    // Package broadcasts carry a package: data URI, so without this scheme the filter would match
    // none of them.
    filter.addDataScheme("package");
    filter.addAction("android.intent.action.PACKAGE_REMOVED");
    context.registerReceiver(this, filter);
    return this;
  }

  public void unregister() {
    context.unregisterReceiver(this);
  }

  /**
   * Non-null only while onPackageChanged runs.
   */
  private Intent currentIntent;

  @Override
  public void onReceive(Context context, Intent intent)
  {
    String ss = intent.getData().getSchemeSpecificPart();
    boolean added = "android.intent.action.PACKAGE_ADDED".equals(intent.getAction());
    boolean replacing = intent.getBooleanExtra("android.intent.extra.REPLACING",false);
    // An add always passes, a plain removal passes, and a removal with REPLACING true is dropped.
    if (added || !replacing) {
      this.currentIntent = intent;
      InstallBroadcastReceiver.this.onPackageChanged(ss, added, replacing);
      this.currentIntent = null;
    }
  }

  protected final Context getContext() {
    return context;
  }

}
