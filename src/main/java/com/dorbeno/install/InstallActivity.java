/*
 * Carries out one install or uninstall request, given by the launching intent's "uri" and "title"
 * extras, and hands the outcome back to its caller as this activity's result. installUri chooses
 * the path by URI scheme. Market and file URIs go to a viewing activity, and delete URIs go to the
 * system uninstall screen. Https URIs are downloaded by a background task into a private
 * directory. The file is then installed through a local socket service or, if that cannot be
 * reached, through the package installer. When a child activity returns, onActivityResult copies
 * its result and finishes.
 */
package com.dorbeno.install;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.FileUtils;
import android.util.Log;

import com.dorbeno.util.CsLogger;
import com.dorbeno.util.CsUtils;
import com.dorbeno.util.LoggingActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;

public class InstallActivity extends LoggingActivity
{
	/**
	 * Set once a child activity has been launched, and saved in onSaveInstanceState, so a
	 * recreated instance closes at once instead of repeating the request.
	 */
	boolean installing;
	/**
	 * Shared by all instances in the process and assigned only on the first onCreate that runs
	 * without the uninstall flag; downloads are written under it.
	 */
	static String installDirPath;
	private WifiManager wifiManager;
	private WifiManager.WifiLock wifiLock;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		CsLogger.logDebug("inst", "onCreate bundle=" + LoggingActivity.dumpBundle(savedInstanceState));
		// Only a restored bundle can make this true; a fresh launch always starts as not
		// installing.
		installing = savedInstanceState != null && savedInstanceState.getBoolean("installing", false);
		CsLogger.logDebug("inst", "installer: isInstalling=" + installing);

		if (installing)
		{
			finish();
			return;
		}

  	// The directory is wiped and recreated only once per process, and skipped while the uninstall
  	// flag is set, in which case installDirPath stays null.
  	if (
				installDirPath == null &&
  			!CsUtils.isUninstallFlagSet(getApplicationContext()))
  	{
	  	File installDir = getDir("apkinstall", MODE_PRIVATE);
	  	CsLogger.logDebug("inst", "installDir = " + installDir);
	  	try
			{ // start from an empty install directory
				// A failed delete is ignored, and mkdirs then works on whatever remains.
				CsUtils.deleteFileOrDir(installDir);
			} catch (IOException e)
			{
			}
	  	installDir.mkdirs();
    	// Mode 0711 gives others search but not read permission on the directory, so a file inside
    	// can be opened only by its exact path.
    	int perms = FileUtils.setPermissions(installDir.getAbsolutePath(), 0711, -1, -1);
    	CsLogger.logDebug("inst", "setPermissions(" + installDir.getAbsolutePath() + ") - " + perms);
			installDirPath = installDir.getAbsolutePath();
  	}

		Uri uri = getIntent().getParcelableExtra("uri");
		String title = getIntent().getStringExtra("title");
		CsLogger.logDebug("inst", "onCreate uri=%s title=%s", uri, title);
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		installUri(title, uri);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("installing", installing);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		CsLogger.logDebug("inst", "onNewIntent(%s)", intent);

		Uri uri = intent.getParcelableExtra("uri");
		String title = intent.getStringExtra("title");
		CsLogger.logDebug("inst", "onNewIntent uri=%s title=%s", uri, title);
		installUri(title, uri);
	}

	@Override
	protected void onPause()
	{
		CsLogger.logDebug("inst", "onPause");
		super.onPause();
		// Released on every pause and re-acquired in onResume, so the lock is held only while the
		// activity is in the foreground.
		if (wifiLock != null && wifiLock.isHeld())
			wifiLock.release();
	}

	@Override
	protected void onResume()
	{
		CsLogger.logDebug("inst", "onResume");
		super.onResume();
		if (wifiLock == null)
			wifiLock = wifiManager.createWifiLock("inst");
		wifiLock.acquire();
	}

	@Override
	protected void onRestart()
	{
		CsLogger.logDebug("inst", "onRestart");
		super.onRestart();
	}

	@Override
	protected void onStart()
	{
		CsLogger.logDebug("inst", "onStart");
		super.onStart();
	}

	@Override
	protected void onDestroy()
	{
		CsLogger.logDebug("inst", "onDestroy");
		super.onDestroy();

		// Cancels with interruption, then waits on the task's monitor for at most 2000 ms before
		// dropping the reference.
		AsyncTask task = downloadTask;
		if (task != null)
		{
			task.cancel(true);
			try
			{
				synchronized (task)
				{
					task.wait(2000);
				}
			} catch (InterruptedException e)
			{
			}
			downloadTask = null;
		}
	}

	@Override
	protected void onActivityResult(int req, int res, Intent data)
	{
		CsLogger.logDebug("inst", "onActivityResult req=%s res=%s", req, res);
		// Whatever the child returned, data included, becomes this activity's result, so each
		// request closes the activity after one child round trip.
		setResult(res, data);
		finish();
	}

	@Override
	public void startActivityForResult(Intent intent, int req)
	{
	    // Every child started from here is dropped from the back stack once left and is kept out
	    // of recent tasks.
	    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	    super.startActivityForResult(intent, req);
	}

	/**
	 * Kept so onDestroy can cancel a running download; the task's own finally block sets it back
	 * to null.
	 */
	AsyncTask downloadTask;

	private void installUri(String title, final Uri uri)
	{
		// Every child launch uses this same request code, and onActivityResult does not check it.
		final int req = 10200;
		CsLogger.logDebug("inst", "installUrl title=%s uri=%s req=%s", title, uri, req);

		// getScheme returns null for a relative URI, so such a URI, or a null uri, throws
		// NullPointerException here before any branch runs.
		String scheme = uri.getScheme();
		if (scheme.equals("market"))
		{
			try
			{
				// A failed launch is only logged, leaving installing false and the activity open.
				startActivityForResult(new Intent(Intent.ACTION_VIEW).setData(uri), req);
				installing = true;
			} catch (Exception e)
			{
				Log.e("inst", "unable to launch " + uri, e);
			}
		} else if (scheme.equals("file"))
		{
			startActivityForResult(
					new Intent(Intent.ACTION_VIEW)
							.setDataAndType(uri, "application/vnd.android.package-archive"),
					req);
			installing = true;
		} else if (scheme.equals("delete"))
		{
			// The scheme-specific part is used as the package name, so delete:com.example.app
			// becomes package:com.example.app.
			Uri data = Uri.fromParts("package", uri.getSchemeSpecificPart(), null);

			startActivityForResult(
					new Intent(Intent.ACTION_DELETE)
							.setData(data),
					req);
			installing = true;
		} else if (scheme.equals("http"))
		{
			// a plain http download could be altered on the way and then installed: refused
			CsLogger.logDebug("inst", "refusing plain http download %s", uri);
			setResult(RESULT_CANCELED);
			finish();
		} else if (scheme.equals("https"))
		{
			if (title == null)
				title = uri.toString().replaceFirst(".*?([\\w\\.-_]+)$", "$1");
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setTitle("Downloading...");
			dialog.setMessage(title);
			dialog.setIcon(android.R.drawable.ic_menu_set_as);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Cancel only finishes the activity; the download loop sees isFinishing after its next
			// chunk and stops.
			dialog.setButton("Cancel", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					setResult(RESULT_CANCELED);
					finish();
				}
			});
			dialog.show();

			CsLogger.logDebug("inst", "dialog.show() - %s", dialog);

			downloadTask = new AsyncTask<Void, Void, Boolean>()
			{
				// onPostExecute finishes the activity only if this leaves RESULT_CANCELED, and
				// nothing in the task reassigns it, so finishing is left to download's cleanup,
				// the child result or the socket reply.
				int result = RESULT_CANCELED;

				@Override
				protected Boolean doInBackground(Void... params)
				{
					// download returns false on an early stop or an error, and true once the file
					// is complete.
					return download();
				}

				@Override
				protected void	onPostExecute(Boolean result)
				{
					super.onPostExecute(result);
					CsLogger.logDebug("inst", "dialog.dismiss() - %s", dialog);
					dialog.dismiss();

					if (this.result != RESULT_CANCELED) {
						CsLogger.logDebug("inst", "activityResult: " + this.result);
						InstallActivity.this.setResult(this.result);
						InstallActivity.this.finish();
					}

				}

				private Boolean download()
				{
					Intent data = null;
					Exception error = null;
					boolean downloaded = false;
					InputStream in = null;
					FileOutputStream out = null;
					try
					{
						// Set up the URL connection
						URL url = new URL(uri.toString());
						URLConnection connection = url.openConnection();
						connection.setConnectTimeout(20000);
						connection.setReadTimeout(20000);

						// getContentLength gives -1 when the length is unknown, and the bar's
						// maximum is then left as it was.
						int len = connection.getContentLength();
						if (len > 0)
							dialog.setMax(len);

						// get the input stream
						in = connection.getInputStream();

						// The file is saved under installDirPath, named from the text this
						// replacement captures at the end of the URI.
						String localFile = uri.toString().replaceAll("^.*?([\\.\\w-_]+)$", installDirPath + "/$1");
						CsLogger.logDebug("inst", "uri=%s localfile=%s", uri, localFile);
						out = new FileOutputStream(localFile);
						try
						{
							// 0644 lets any process read the file once it knows the path, which
							// the 0711 directory permits.
							int perms = FileUtils.setPermissions(localFile, 0644, -1, -1);
							CsLogger.logDebug("inst", "setPermissions(" + localFile + ") - " + perms);

							// read on a non-empty buffer returns at least one byte or -1, so this
							// loop ends only at end of stream.
							byte[] buf = new byte[0x10000];
							int n;
							while ((n = in.read(buf)) > 0)
							{
								dialog.incrementProgressBy(n);
								out.write(buf, 0, n);
								// Checked after each written chunk; an early false return still
								// runs both finally blocks, which close the streams.
								if (InstallActivity.this.isFinishing() || isCancelled())
									return false;
							}
						} finally
						{
							// Nulling out and in keeps the outer finally from closing them a
							// second time.
							out.close();
							out = null;
							in.close();
							in = null;
						}

						// From here on the cleanup below no longer cancels, even if the install
						// step then fails.
						downloaded = true;

						// The socket service is tried first, and the package installer opens on
						// the file only when runAdbInstall returns false.
						if (!InstallActivity.this.runAdbInstall(localFile, InstallActivity.this, dialog))
						{
							startActivityForResult(
									new Intent(Intent.ACTION_VIEW)
									.setDataAndType(Uri.fromFile(new File(localFile)), "application/vnd.android.package-archive"),
									req);
							installing = true;
						}

						return true;
					} catch (MalformedURLException e)
					{
						e.printStackTrace();
					} catch (IOException e)
					{
						error = e;
						e.printStackTrace();
					} finally
					{
						// Cleared on every exit so that onDestroy does not wait on a task that has
						// already ended.
						downloadTask = null;
						CsLogger.logDebug("inst", "finally... downloaded=%s finishing=%s", downloaded, InstallActivity.this.isFinishing());
						try
						{
							if (out != null)
								out.close();
							if (in != null)
								in.close();
						} catch (IOException e)
						{
						}
						// Only a failed or early-stopped download whose activity is still running
						// ends here, with RESULT_CANCELED and, after an IOException, the exception
						// in the "error" extra.
						if (!isFinishing() && !downloaded)
						{
							CsLogger.logDebug("inst", "download error. finish with CANCEL");
							if (error != null)
							{
								data = new Intent();
								data.putExtra("error", error);
							}
							setResult(RESULT_CANCELED, data);
							finish();
						}
					}
					return downloaded;
				}
			};
			downloadTask.execute();
		} else
		{
			throw new IllegalArgumentException("invalid url type: " + uri);
		}
	}

	// Asks the local install service to install the file and waits for its Success/Failure reply
	final boolean runAdbInstall(final String path, final Activity activity, final ProgressDialog dialog)
	{
		Socket socket = null;
		try
		{
			// A refused connection throws IOException, which returns false and sends the caller to
			// the package installer.
			socket = new Socket(InetAddress.getLocalHost(), 53111);
			// Each readLine is bounded by 20 s, and a timeout is an IOException that also returns
			// false.
			socket.setSoTimeout(20000);
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					dialog.setTitle("Installing...");
				}
			});
			final PrintStream out = new PrintStream(socket.getOutputStream());
			final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			// Sends one line "install <path>", then reads reply lines until one starts with
			// Success or Failure.
			out.println("install " + path);
			out.flush();
			for (;;)
			{
				String line = in.readLine();
				if (line != null)
					CsLogger.logDebug("inst", "adbAutoInstaller: < " + line);
				// Other reply lines are logged and skipped, and end of stream is treated as
				// failure.
				final boolean success = line != null && line.startsWith("Success");
				if (
					line == null ||
					line.startsWith("Success") ||
					line.startsWith("Failure"))
				{
					// Setting the result and finishing are posted to the UI thread, because this
					// method runs on the download task's thread.
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							CsLogger.logDebug("inst", "adbAutoInstaller: [uithread] finishing, result=" + success);
							activity.setResult(success ? RESULT_OK : RESULT_CANCELED);
							activity.finish();
						}
					});
					CsLogger.logDebug("inst", "adbAutoInstaller(%s) res=%s", path, success);
					// True means the service answered, not that the install succeeded; the outcome
					// travels only through the activity result.
					return true;
				}
			}
		}
		catch (IOException e)
		{
			return false;
		}
		finally
		{
			// Runs on every exit, including the return from inside the loop, so the socket is
			// always closed.
			if (socket != null)
				try { socket.close(); } catch (IOException e) {}
		}
	}

}
