/*
 * Server half of the binder-over-provider bridge: a ContentProvider that turns query and update
 * calls back into Binder transactions on binders from createBinder. The selection string holds the
 * transaction code followed by the marshalled request bytes. query runs a two-way call and returns
 * the reply parcel as a string in a one-row cursor, while update runs a one-way call with no
 * reply. getType always answers binder/provider, the value BinderOverProvider waits for.
 */
package com.dorbeno.ipc;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import com.dorbeno.util.CsLogger;

import java.util.HashMap;
import java.util.List;

public abstract class ServiceOverProvider extends ContentProvider {

	public ServiceOverProvider() {
		binders = new HashMap();
	}

	public boolean onCreate() {
		return false;
	}

	public Cursor query(Uri uri, String[] projection, String in, String selectionArgs[], String sortOrder)
	{
		Binder binder = getBinder(uri);
		if (binder == null)
			throw new RuntimeException("No target in uri: " + uri);
		// the selection string carries the transaction code and the marshalled request
		Parcel parcel = Parcel.obtain();
		ParcelUtils.stringToParcel(in, parcel);
		int code = parcel.readInt();
		Parcel data = toParcel(readByteArrayValue(parcel));
		Parcel reply = Parcel.obtain();
		try {
			try {
				binder.transact(code, data, reply, 0);
			} catch (Exception e) {
				CsLogger.logErrorWithThrowable("servicebinder", "ex", e);
				// Rewinding to 0 before writeException drops any partial reply, so the caller's
				// readException sees the failure.
				reply.setDataPosition(0);
				reply.writeException(e);
			}
			String out = ParcelUtils.parcelToString(reply);
			return new SingleValueCursor("res", out);
		} finally {
			parcel.recycle();
			data.recycle();
			reply.recycle();
		}
	}

	public Uri insert(Uri uri, ContentValues contentvalues) {
		return null;
	}

	public int delete(Uri uri, String s, String as[]) {
		return 0;
	}

	/**
	 * Flag 1 makes this a one-way transaction, so a null reply parcel is passed.
	 */
	public int update(Uri uri, ContentValues contentvalues, String s, String as[]) {
		Binder binder = getBinder(uri);
		if (binder == null)
			throw new RuntimeException("No target in uri: " + uri);
		Parcel data = Parcel.obtain();
		ParcelUtils.stringToParcel(s, data);
		int code = data.readInt();
		Parcel parcel = toParcel(readByteArrayValue(data));
		try {
			binder.transact(code, parcel, null, 1);
		} catch (RemoteException e) {
			throw new RuntimeException((Throwable)e);
		} finally {
			data.recycle();
			parcel.recycle();
		}
		return 0;
	}

	public String getType(Uri uri) {
		CsLogger.logDebug("servicebinder", "ServiceOverProvider getType: " + uri, new Object[0]);
		return "binder/provider";
	}

	protected abstract Binder createBinder();

	// reads a byte[] written with Parcel.writeValue without resolving any other value type
	private static byte[] readByteArrayValue(Parcel parcel)
	{
		int type = parcel.readInt();
		if (type != VAL_BYTEARRAY)
			throw new IllegalArgumentException("Unexpected value type: " + type);
		byte[] bytes = parcel.createByteArray();
		if (bytes == null)
			throw new IllegalArgumentException("Missing request data");
		return bytes;
	}

	private static Parcel toParcel(byte[] bytes)
	{
		Parcel parcel = Parcel.obtain();
		parcel.unmarshall(bytes, 0, bytes.length);
		// The position is reset so the binder reads the request from the start.
		parcel.setDataPosition(0);
		return parcel;
	}

	/**
	 * Binders are keyed by the first path segment, or by null when the Uri has none, and each is
	 * created once and then reused. The lock makes creation happen once per key even under
	 * concurrent calls.
	 */
	private Binder getBinder(Uri uri)
	{
		List segments = uri.getPathSegments();
		String key = null;
		if (segments != null && segments.size() != 0)
			key = (String) segments.get(0);
		synchronized (binders) {
			Binder binder = (Binder) binders.get(key);
			if (binder == null)
			{
				Binder tmp = createBinder();
				binders.put(key, tmp);
				binder = tmp;
			}
			return binder;
		}
	}

	private static final int VAL_BYTEARRAY = 13;

	private HashMap binders;
}
