/*
 * Rebuilds package actions from parcels by reading the single JSON string that writeToParcel
 * stores and deserializing it; newArray supplies typed arrays of the requested size.
 */
package com.dorbeno.policy;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorbeno.api.JsonProvider;

final class CSAPolicyManager$PackageAction$1 implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel source) {
		final String json = source.readString();
		return (CSAPolicyManager$PackageAction) JsonProvider.deserialize(json, CSAPolicyManager$PackageAction.class);
	}
	
	@Override
	public final Object[] newArray(final int size) {
		return new CSAPolicyManager$PackageAction[size];
	}
}
