package com.dorbeno.util;

import com.dorbeno.build.VersionInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Debug preference flags. Every lookup currently reports false.
 */
public final class DebugPrefs {
	public static final String STUB = "pref_stub";
	private static final String DISABLE_CRASH_REPORT = "pref_disable_crash_report";
	private static final String DISABLE_LOGGER = "pref_disable_logger";
	private static final String DEBUG_LOADERS = "pref_debug_loaders";

	public static boolean isStubEnabled() {
		return getBoolean(STUB);
	}

	public static boolean isCrashReportDisabled() {
		return getBoolean(DISABLE_CRASH_REPORT);
	}

	public static boolean isLoggerDisabled() {
		return getBoolean(DISABLE_LOGGER);
	}

	public static boolean isDebugLoadersEnabled() {
		// The stub flag also turns on loader debugging.
		return getBoolean(DEBUG_LOADERS) || isStubEnabled();
	}

	/**
	 * Debug settings are for builds under test only: a build with any of them on refuses to run
	 * once it is older than DEBUG_VALID_DAYS, counted from the build time in VersionInfo.buildId.
	 */
	public static void checkDebugExpiry() {
		if (isStubEnabled() || isDebugLoadersEnabled() || isLoggerDisabled() || isCrashReportDisabled()) {
			long expiry = getBuildTime() + DEBUG_VALID_DAYS * 24L * 60 * 60 * 1000;
			if (System.currentTimeMillis() > expiry) {
				CsLogger.logError("debugprefs", "debug build expired on " + new Date(expiry));
				throw new IllegalStateException("debug build expired on " + new Date(expiry));
			}
		}
	}

	private static final int DEBUG_VALID_DAYS = 90;

	/**
	 * The build time is the "yyyyMMdd-HHmmss" head of the build id, in UTC. An unreadable id
	 * counts as built at time 0, so it is already past its date.
	 */
	static long getBuildTime() {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return format.parse(VersionInfo.buildId.substring(0, 15)).getTime();
		} catch (ParseException | StringIndexOutOfBoundsException e) {
			return 0L;
		}
	}

	/**
	 * The key is only logged. Every flag reads false.
	 */
	private static boolean getBoolean(String key) {
		CsLogger.logDebug("debugprefs", "getBoolean(" + key + ") - false");
		return false;
	}
}
