/*
 * Answers three yes/no policy questions for other processes through a content provider, choosing
 * the question by the URI's first path segment. Each answer is a one-row cursor with a single
 * response column that holds 1 or 0. The value comes from a PolicyServices built fresh for each
 * query, or from a static PolicyServices check. The provider is read-only: inserts and type
 * lookups return null, and deletes and updates report 0 rows.
 */
package com.dorbeno.policy;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.List;

import static com.dorbeno.util.CsLogger.logDebug;

public final class PolicyProvider {
	private static Object lock = new Object();

	public static class Provider extends ContentProvider
	{
	  @Override
	  public boolean onCreate()
	  {
	    return true;
	  }

	  /**
	   * Returns null for a URI with no path segments or an unknown first segment; for example, a
	   * path starting with hasMandatory gives 1 when services.needsAttention() is true and 0
	   * otherwise.
	   */
	  @Override
	  public Cursor query( Uri uri, String[] projection, String selection,
	                       String[] selectionArgs, String sortOrder)
	  {
	    logDebug("policyprovider", "query " + uri);

	    PolicyServices services = new PolicyServices(getContext());

	    List<String> queryPieces = uri.getPathSegments();
	    if(queryPieces != null && queryPieces.size() > 0) {
	      if("hasThingsTodo".equals(queryPieces.get(0))) {
	          MatrixCursor result = new MatrixCursor(new String[] {"response"});
	          result.addRow(new Object[] { 
	                  services.hasPendingWork() ? 1 : 0
	                  });
	          return result;
	      } else if("hasMandatory".equals(queryPieces.get(0))) {
	          MatrixCursor result = new MatrixCursor(new String[] {"response"});
	          if(!services.needsAttention()) {
	            result.addRow(new Object[] { 0 });
	          } else {
	          result.addRow(new Object[] { 1 });}
	          return result;
	      } else if("isWorkspaceInitialized".equals(queryPieces.get(0))) {
	          MatrixCursor result = new MatrixCursor(new String[] {"response"});
	          result.addRow(new Object[] { 
	                  PolicyServices.isReadyForSilentUpdate(getContext()) ? 1 : 0
	                  });
	          return result;
	      }
	  }
	return null;
	  } // end query()

	  @Override
	  public String getType(Uri uri)
	  {
	    return null;
	  }

	  @Override
	  public Uri insert(Uri uri, ContentValues values)
	  {
	    return null;
	  }

	  @Override
	  public int delete(Uri uri, String selection, String[] selectionArgs)
	  {
	    return 0;
	  }

	  @Override
	  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	  {
	    return 0;
	  }
	}
}
