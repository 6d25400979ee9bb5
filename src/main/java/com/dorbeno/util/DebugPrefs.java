package com.dorbeno.util;

/**
 * Debug preference flags. Every lookup currently reports false.
 */
public final class DebugPrefs {
	public static final String STUB = "pref_stub";
	private static final String DISABLE_CRASH_REPORT = "pref_disable_crash_report";
	private static final String DISABLE_LOGGER = "pref_disable_logger";
	private static final String DEBUG_LOADERS = "pref_debug_loaders";

	public static boolean isStubEnabled() {
		return getBoolean2(STUB);
	}

	public static boolean isCrashReportDisabled() {
		return getBoolean2(DISABLE_CRASH_REPORT);
	}

	public static boolean isLoggerDisabled() {
		return getBoolean2(DISABLE_LOGGER);
	}

	public static boolean isDebugLoadersEnabled() {
		// The stub flag also turns on loader debugging.
		return getBoolean2(DEBUG_LOADERS) || isStubEnabled();
	}

	/**
	 * The key is only logged. Every flag reads false.
	 */
	private static boolean getBoolean2(String key) {
		CsLogger.logDebug("debugprefs", "getBoolean(" + key + ") - false");
		return false;
	}
}
