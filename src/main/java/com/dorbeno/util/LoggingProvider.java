/*
 * ContentProvider base in which each data operation only writes a log line and returns an empty
 * result. delete and update return 0 rows, and getType, insert and query return null. Subclasses
 * override these to supply real storage, as PrefsProvider does.
 */
package com.dorbeno.util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;

public class LoggingProvider extends ContentProvider {

	/**
	 * The tag is taken at construction from the counter shared with LoggingActivity.
	 */
	private String logTag = LoggingActivity.uniqTagName(this);
	
	@Override
	public boolean onCreate() {
		CsLogger.logInfoFormatted(logTag, "onCreate");
		// Returns false, the ContentProvider value for "not loaded"; PrefsProvider overrides this
		// to return true.
		return false;
	}

	@Override
	public void onLowMemory() {
		CsLogger.logInfoFormatted(logTag, "onLowMemory() ");
		super.onLowMemory();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		CsLogger.logInfoFormatted(logTag, "onConfigurationChanged() ");
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		CsLogger.logInfoFormatted(logTag, "delete " + uri + " " + selection);
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		CsLogger.logInfoFormatted(logTag, "getType " + uri);
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// A count of -1 marks a null ContentValues, so it can be told apart from an empty one,
		// which logs 0.
		CsLogger.logInfoFormatted(logTag, "insert " + uri + " count=" + (values == null ? -1 : values.size()));
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		CsLogger.logInfoFormatted(logTag, "query " + uri + " " + selection);
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		CsLogger.logInfoFormatted(logTag, "update " + uri + " " + selection + " count=" + (values == null ? -1 : values.size()));
		return 0;
	}

	
	
}
