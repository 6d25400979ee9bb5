/*
 * Locates native library files inside the "com.dorbeno.sandbox" package by opening that package's
 * context once and caching it in appContext. Lookups go through initContext, so while the sandbox
 * is not installed appContext stays null. In that case isInstalled reports false and the path
 * helpers throw IllegalStateException. readBuildNumber scans the library file for a
 * "build_number:" marker.
 */
package com.dorbeno.csshared;

import android.content.Context;
import android.content.pm.PackageManager;

import com.dorbeno.util.CsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Library paths point into the "pub" directory of the "com.dorbeno.sandbox" package.
 */
public final class DorbenoLibrary {

	public static final Object LOCK = new Object();
	static Context appContext;
	final static ArrayList watchers = new ArrayList();
	private static boolean initialized;
	private static boolean firstCheck;
	static ArrayList cache;
	private static final Properties properties;

	static {
		DorbenoLibrary.initialized = false;
		DorbenoLibrary.firstCheck = true;
		properties = new Properties();
		DorbenoLibrary.cache = new ArrayList();
	}

	public static boolean isInstalled(Context context) {
		initContext(context);
		if (DorbenoLibrary.appContext == null) {
			return false;
		}
		// Counts as installed only when the sandbox package resolves and its "libdorbeno.so" file
		// exists.
		return new File(getLibraryPath(context, "dorbeno")).exists();
	}

	/**
	 * For example, "dorbeno" becomes "pub/libcellsec.so". Throws when the sandbox package is not
	 * installed.
	 */
	private static String getLibraryPath(final Context context, final String libName) {
		// For example, "csvpn" gives "libcsvpn.so", resolved inside the sandbox's "pub" directory.
		String libFileName = "lib" + libName + ".so";
		initContext(context);
		if (DorbenoLibrary.appContext == null) {
			throw new IllegalStateException("Libcellsec.init not called");
		}
		File pubDir = DorbenoLibrary.appContext.getDir("pub", Context.MODE_WORLD_READABLE);
		File libFile = new File(pubDir, libFileName);
		return libFile.getAbsolutePath();
	}

	public static File getVpnLibrary() {
		// Unlike the other entry points, this does not call initContext, so an earlier call given
		// a Context must already have set appContext.
		if (DorbenoLibrary.appContext == null) {
			throw new IllegalStateException("Libcellsec.init not called");
		}
		return new File(getLibraryPath(DorbenoLibrary.appContext, "csvpn"));
	}
	
	public static void initContext(Context context) {
		if (DorbenoLibrary.appContext == null) {
			try {
				// Only the first successful lookup is kept; a failed lookup leaves appContext
				// null, so a later call tries again.
				DorbenoLibrary.appContext = context.createPackageContext("com.dorbeno.sandbox", 0);
			} catch (PackageManager.NameNotFoundException ex) {}
		}
	}

	public static String readBuildNumber(Context context) {
		File file = new File(getLibraryPath(context, "dorbeno"));
		String s = CsUtils.extractAfter(file, "build_number:");
		if (s != null) {
			// Removes every "build_number:" occurrence from the extracted text; when extractAfter
			// yields null, that null is returned.
			s = s.replace("build_number:", "");
		}
		return s;
	}
}
