/*
 * Client half of a binder-over-content-provider bridge: a Binder that serializes each transaction
 * into a selection string for the provider at the given Uri. Two-way calls go through query and
 * read the reply from the cursor's first column. One-way calls go through update and get no reply.
 */
package com.dorbeno.ipc;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;

import com.dorbeno.util.CsLogger;

public final class BinderOverProvider extends Binder {
	public BinderOverProvider(Context context, Uri uri) {
		CsLogger.logDebug("binderservice", "BinderOverProvider: " + uri, new Object[0]);
		resolver = context.getContentResolver();
		// Checks the provider's MIME type up to four times, sleeping 500 ms between tries, about
		// 1.5 s in all, before throwing IllegalArgumentException.
		int retry = 0;
		for (;;) {
			String type = resolver.getType(uri);
			if ("binder/provider".equals(type))
				break;
			if (++retry > 3)
				throw new IllegalArgumentException("Not a binder/provider: " + type + " in " + uri);
			SystemClock.sleep(500L);
			CsLogger.logDebug("binderservice", "retry binderOverProvider: type=%s uri=%s", new Object[] { type, uri });
		}
		this.uri = uri;
		attachInterface(new IInterface() {
			public final IBinder asBinder() {
				return null;
			}
		}, "n/a");
	}

	public final boolean onTransact(int code, Parcel data, Parcel later, int flags) {
		Parcel parcel = Parcel.obtain();
		try {
			parcel.writeInt(code);
			// The raw request bytes are written as a value after the int code, and
			// ServiceOverProvider reads them back in that same order.
			parcel.writeValue(data.marshall());
			String selection = ParcelUtils.parcelToString(parcel);
			// Flag bit 1 is IBinder.FLAG_ONEWAY, so no reply is read.
			if((flags & 1)!=0) {
				ContentValues contentvalues = new ContentValues();
				resolver.update(uri, contentvalues, selection, null);
			} else {
				 Cursor cursor = resolver.query(uri, null, selection, null, null);
				 cursor.moveToFirst();
				 ParcelUtils.stringToParcel(cursor.getString(0), later);
				 cursor.close();
			}
		} finally {
				parcel.recycle();
		}
		return true;
	}


	public final String getInterfaceDescriptor() {
		Parcel later = Parcel.obtain();
		Parcel data = Parcel.obtain();
		String s = "???";
		try {
			// Asks the remote side for its descriptor through the bridge itself, using the
			// standard interface transaction.
			transact(Binder.INTERFACE_TRANSACTION, data, later, 0);
			s = later.readString();
		} catch (RemoteException e) {
			throw new RuntimeException(e);
		} finally{
			later.recycle();
			data.recycle();
		}
		return s;
	}

	private final Uri uri;
	private final ContentResolver resolver;
}
