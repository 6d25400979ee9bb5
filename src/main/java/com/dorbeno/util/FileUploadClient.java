/*
 * Hands files to a FileUploader and wakes the sandbox package's upload service by starting it with
 * an explicit intent. init stores the uploader and the app context, then resolves an upload folder
 * inside the sandbox package's private storage. The folder name comes from prefs, and only the
 * sandbox package itself creates and saves that name when it is absent. Temp files are written
 * there with a ".tmp" suffix, and markDone renames them once they are complete.
 */
package com.dorbeno.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.FileUtils;

import com.dorbeno.csshared.Prefs;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Common interface for building a client that uses sandbox logging service
 * for uploading its files
 */
public final class FileUploadClient {
	/**
	 * Set by init, which must run before uploadFiles uses it.
	 */
	static FileUploader listener;
	private static Context sandboxContext;
	private static Context appContext;
	private static String uploadAction = "dorbeno.upload";
	/**
	 * Stays null until a folder name is known; while it is null, each getUploadDir call retries
	 * initDir.
	 */
	static File uploadDir;
	@SuppressLint("SimpleDateFormat")
	static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");

	/**
	 * Starts the upload service through the action "dorbeno.upload" in the sandbox package.
	 */
	public static void requestUpload(Context c) {
		c.startService(new Intent(uploadAction).setPackage("com.dorbeno.sandbox"));
	}

	public static void uploadFiles(List filenames, boolean companionFiles, String extension) throws IOException {
		requestUpload(appContext);

		new File(getUploadDir(), extension + ".info");
		listener.uploadFiles(filenames, companionFiles, extension);
	}

	public static File getUploadDir() {
		initDir(appContext);
		// Throws when the sandbox package is missing or no folder name has been saved yet.
		if(uploadDir == null) {
			throw new IllegalStateException("not initialized");
		}
		return uploadDir;
	}

	public static void init(Context context, FileUploader listener2) {
		listener = listener2;
		appContext = context;
		initDir(context);
	}

	private static void initDir(Context context) {
		if(uploadDir == null) {
			try {
				if(sandboxContext == null) {
					sandboxContext = context.createPackageContext("com.dorbeno.sandbox", 0);
				}
			} catch(PackageManager.NameNotFoundException e) {
				CsLogger.logErrorPlain("fileupload", "FileUploaderClient.init() - no uploader pkg: " + "com.dorbeno.sandbox");
				return;
			}

			String dirName = Prefs.getPrefs().getString("uploadfolder", null);
			if(dirName == null) {
				if(context.getPackageName().equals("com.dorbeno.sandbox")) {
					dirName = "upload-" + CsUtils.randomToken();
					Prefs.getPrefs().putString("uploadfolder", dirName);
				}
			}

			if(dirName != null) {
				uploadDir = sandboxContext.getDir(dirName, Context.MODE_PRIVATE);
				// 0711 gives the owner full access and everyone else only traverse rights, so
				// other packages can reach files whose names they already know.
				FileUtils.setPermissions(uploadDir.getPath(), 0711, -1, -1);
			}

			CsLogger.logDebug("fileupload", "FileUploaderClient.init folder=%s", uploadDir);
		}
	}

	/*
	 * Returns a temp file in the upload dir named after the filename, with
	 * the date filled in and every '/' replaced by '_'.
	 */
	public static File getTempFile(String filename) {
		filename = fillDate(filename);
		// For example, "a/b" becomes "a_b.tmp" inside the upload dir.
		File result = new File(getUploadDir(), filename.replace('/', '_') + ".tmp");
		return result;
	}

	public static String fillDate(String filename) {
		String dateInString = dateFormat.format(new Date());
		return filename.replace("{date}", dateInString);
	}

	public static File markDone(File file) {
		// Removes only a trailing ".tmp". The rename result is only logged, and the new name is
		// returned even when the rename failed.
		File nonTmpFile = new File(file.getAbsolutePath().replaceAll("\\.tmp$", ""));
		boolean result = file.renameTo(nonTmpFile);
		CsLogger.logDebug("fileupload", "doneLogFile " + file + " - " + result);
		return nonTmpFile;
	}
}
