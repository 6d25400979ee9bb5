/*
 * Gates startup on the static loaders list of package names. A null list shows the initializing
 * screen, an empty one hands this activity to LegacyRegistrationManager, and a non-empty one asks
 * the user to uninstall former loaders. Uninstalls are chained through request code 444: a router
 * message reporting an app as not installed removes its name and reopens InstallActivityWrapper.
 * Each RESULT_OK then starts the uninstall of the next remaining loader.
 */
package com.dorbeno.mgmt;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import dorbeno.api.pkg.AppInstallationUpdated;

import com.dorbeno.api.Msg;
import com.dorbeno.ipc.MsgListener;
import com.dorbeno.ipc.MsgRouter;
import com.dorbeno.install.InstallActivityWrapper;
import com.dorbeno.util.CsLogger;

import java.util.List;

import com.dorbeno.mgmt.R;

public class SplashActivity extends Activity
{
  /**
   * Shared by every instance. Entries are compared and cast as package-name strings, and null
   * means the list is not known yet.
   */
  static List loaders = null;
  private MsgRouter ipcClient;
  private TextView statusTextView;
  private Button continueButton;
  private ImageView logoView;
  private AsyncTask installTask;
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.fragment_splash);
    this.logoView = (ImageView) findViewById(R.id.splash_logo_image);
    this.statusTextView = (TextView) findViewById(R.id.splash_status_text);
    this.continueButton = (Button) findViewById(R.id.splash_continue_button);
    
    if (this.ipcClient != null) {
      this.ipcClient.stopAll();
    }
    this.ipcClient = new MsgRouter(this);
    this.ipcClient.register(AppInstallationUpdated.class, new MsgListener()
    {
      public void onMessage(Msg msg)
      {
        AppInstallationUpdated appInstallMsg = (AppInstallationUpdated)msg;
        // Only removals matter here; updates reporting an app as installed are ignored.
        if (!appInstallMsg.installed)
        {
          if (SplashActivity.loaders != null)
            SplashActivity.loaders.remove(appInstallMsg.package_name);
          CsLogger.logVerbose("splash", "sending finish intent");
          Intent i = new Intent(SplashActivity.this, InstallActivityWrapper.class);
          // CLEAR_TOP brings back an existing InstallActivityWrapper instead of stacking a new
          // one.
          i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          SplashActivity.this.startActivityForResult(i, 444);
        }
      }
    });
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
    
    if (loaders != null)
    {
      if (loaders.isEmpty())
      {
        LegacyRegistrationManager.setAppContext(this);
      }
      else
      {
        // The logo gives way to the uninstall prompt, and the continue button is shown and
        // enabled.
        this.logoView.setVisibility(View.GONE);
        this.statusTextView.setText(R.string.uninstall_former_loaders);
        this.statusTextView.setVisibility(View.VISIBLE);
        
        this.continueButton.setVisibility(View.VISIBLE);
        this.continueButton.setEnabled(true);
      }
    }
    else
    {
      this.logoView.setVisibility(View.VISIBLE);
      this.statusTextView.setText(R.string.splash_workspace_is_init);
      this.continueButton.setEnabled(false);
    }
  }
  
  @Override
  public void onDestroy()
  {
    super.onDestroy();
    
    if (this.installTask != null)
    {
      this.installTask.cancel(true);
    }
    if (this.ipcClient != null)
    {
      this.ipcClient.stopAll();
    }
  }
  
  @Override
  public void onActivityResult(int requestCode, int returnCode, Intent data)
  {
    if (requestCode == 444)
    {
      CsLogger.logVerbose("splash", "uninstall done " + data);
      switch (returnCode)
      {
      // -1 is RESULT_OK. The uninstall of loaders.get(0) reuses code 444, so the chain continues
      // until the list is empty.
      case -1: 
        if ((loaders != null) && (!loaders.isEmpty()))
          startActivityForResult(InstallActivityWrapper.uninstallIntent(this, (String)loaders.get(0), (String)loaders.get(0)), 444);
        break;
      // 0 is RESULT_CANCELED; the chain stops and only a log line is written.
      case 0: 
        CsLogger.logVerbose("splash", "canceled" + data);
      }
    }
  }
}
