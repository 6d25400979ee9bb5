/*
 * Shows the installed package named by the intent's "pkg" extra and decides, on each resume,
 * whether it must be removed. needsUninstall runs ApkVerifier on the package. If the check passes
 * or the package is missing, the activity closes at once. Otherwise it stays up so the user can
 * open the system uninstall screen through onRemoveApp. A FileObserver on the package's apk closes
 * it once that file disappears, and onPause closes it whenever it leaves the foreground.
 */
package com.dorbeno.csshared;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.FileObserver;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.dorbeno.csui.Ids;
import com.dorbeno.csui.Layouts;
import com.dorbeno.util.ApkVerifier;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.VerifyException;

import java.io.File;
import java.io.IOException;

public class CheckApkActivity extends SherlockActivity {

	private TextView appNameView;
	private TextView packageNameView;

	@Override
	protected void onCreate(Bundle inSavedInstanceState) {
		super.onCreate(inSavedInstanceState);
		setContentView(Layouts.check_apk);
		
		appNameView = (TextView)findViewById(Ids.app_name);
		packageNameView = (TextView)findViewById(Ids.package_name);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Every later step reads this same "pkg" extra again through getPackageFromIntent.
		String pkgName = getPackageFromIntent();
		
		// update information textviews
		packageNameView.setText(pkgName);
		
		// Falls back to the raw package name when the package manager does not know the package,
		// e.g. an absent "com.example.app" shows that string as its label.
		String appName = pkgName;
		try {
			PackageManager pm = getPackageManager();
			ApplicationInfo info = pm.getApplicationInfo(pkgName, 0); 
			appName = pm.getApplicationLabel(info).toString();
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		appNameView.setText(appName);
		
		if (!needsUninstall()) {
			// clear the kidnapped flag of the sandbox
			if ("com.dorbeno.sandbox".equals(getPackageFromIntent())) {
				ApkVerifier.setSandboxKidnapped(getApplicationContext(), false);
			}
			// for all cases finish the activity
			finish();
		} else {

			// compute path to apk file
			File apk = new File("/data/app/" + getPackageFromIntent() + "-" + 1 + ".apk");
			// Installed apks are probed with the "-1" suffix, then the "-2" suffix; if neither
			// exists, no watcher is set and the activity simply waits for the user.
			if (!apk.exists()) {
				apk = new File("/data/app/" + getPackageFromIntent() + "-" + 2 + ".apk");
			}
			if (apk.exists()) {
				// create a watcher that will finish the activity when apk removed
				final File filePath = apk;
				FileObserver observer = new FileObserver(apk.getAbsolutePath()) {
					@Override
					public void onEvent(int event, String path) {
						// Any event on the file triggers this check, but only the file's absence
						// stops watching and closes the screen.
						if (!filePath.exists()) {
							CsLogger.logDebug("verifyapk.ui", "apk file removed");
							stopWatching();
							finish();
						}
					}
				};
				observer.startWatching();
			}
		}
	}
	
	private String getPackageFromIntent() {
		return getIntent().getStringExtra("pkg");
	}

	@Override
	protected void onPause() {
		super.onPause();

		CsLogger.logDebug("verifyapk.ui", "onPause");
		// Finishing on every pause means this screen never survives in the background; starting
		// the uninstall screen from onRemoveApp also pauses it and so closes it.
		finish();
	}

	public void onRemoveApp(View inView) {
		// Builds a "package:<name>" URI, such as "package:com.example.app", which the system
		// delete action uses to pick the app to remove.
		Intent uninstall = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", getPackageFromIntent(), null ));
		startActivity(uninstall);
	}
	
	// only a failed verification requires an uninstall
	private boolean needsUninstall() {
		// Starts true so a VerifyException or an unreadable apk keeps it; a missing package counts
		// as no uninstall needed.
		boolean result = true;
		
		String pkg = getPackageFromIntent();
		
		try {
			ApkVerifier.verifyInstalledApk(this, pkg);
			result = false;
		} catch (VerifyException e) {
		} catch (PackageManager.NameNotFoundException e) {
			result = false;
		} catch (IOException e) {
		}
		
		CsLogger.logDebug("verifyapk.ui", "needUninstall " + pkg + " - " + result);
		return result;
	}
}
