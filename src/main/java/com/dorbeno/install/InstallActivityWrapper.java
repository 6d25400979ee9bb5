package com.dorbeno.install;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import dorbeno.api.ui.CloseInstallActivityWrapper;

import com.dorbeno.api.Msg;
import com.dorbeno.ipc.MsgListener;
import com.dorbeno.ipc.MsgRouter;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.LoggingActivity;

/**
 * The screen the flows start (request 444) to install or uninstall one package. InstallActivity
 * does the work and its result is handed back. A start without a "uri" extra closes the wrapper
 * with RESULT_OK, or RESULT_CANCELED when it carries "cancel"; the message
 * CloseInstallActivityWrapper closes it with RESULT_OK.
 */
public class InstallActivityWrapper extends LoggingActivity
{
	private static final int INSTALL_REQUEST = 445;
	private MsgRouter ipcClient;

	/**
	 * uri is a market:, file:, delete: or https: uri as InstallActivity handles it (plain http is refused).
	 */
	public static Intent installIntent(Context context, String title, String uri, String pkg)
	{
		Intent intent = new Intent(context, InstallActivityWrapper.class);
		intent.putExtra("uri", Uri.parse(uri));
		intent.putExtra("pkgname", pkg);
		intent.putExtra("title", title);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	public static Intent uninstallIntent(Context context, String title, String pkg)
	{
		return installIntent(context, title, "delete:" + pkg, pkg);
	}

	public static Intent finishIntent(Context context)
	{
		return new Intent(context, InstallActivityWrapper.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ipcClient = new MsgRouter(this);
		ipcClient.register(CloseInstallActivityWrapper.class, new MsgListener()
		{
			@Override
			public void onMessage(Msg msg)
			{
				close(RESULT_OK);
			}
		});
		if (savedInstanceState == null)
			handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent)
	{
		Uri uri = intent.getParcelableExtra("uri");
		if (uri == null)
		{
			close(intent.getBooleanExtra("cancel", false) ? RESULT_CANCELED : RESULT_OK);
			return;
		}
		CsLogger.logDebug("inst.wrapper", "pkg=%s uri=%s", intent.getStringExtra("pkgname"), uri);
		Intent install = new Intent(this, InstallActivity.class);
		install.putExtra("uri", uri);
		install.putExtra("title", intent.getStringExtra("title"));
		startActivityForResult(install, INSTALL_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		setResult(resultCode, data);
		finish();
	}

	private void close(int result)
	{
		CsLogger.logDebug("inst.wrapper", "close result=%s", result);
		finishActivity(INSTALL_REQUEST);
		setResult(result);
		finish();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		ipcClient.stopAll();
	}
}
