/*
 * Describes one step needed to bring a package in line with policy: the package name, whether to
 * install or remove it, and whether it blocks compliance. It crosses process boundaries as a
 * parcel that holds its JSON encoding, and it sorts with required actions first.
 */
package com.dorbeno.policy;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorbeno.api.JsonProvider;
import com.dorbeno.api.JsonSerializable;

public class CSAPolicyManager$PackageAction extends JsonSerializable implements Parcelable, Comparable<CSAPolicyManager$PackageAction>
{
	public static final Parcelable.Creator CREATOR = new CSAPolicyManager$PackageAction$1();
	public String packageName;
	public PolicyAction action;
	public String friendlyName;
	public boolean required;
	public Uri uri;
	public boolean mandatory;


	/**
	 * Leaves every field at its default value.
	 */
	public CSAPolicyManager$PackageAction()
	{
	}
	
	public CSAPolicyManager$PackageAction(String pPackageName, PolicyAction pAction, boolean pRequired)
	{
		// The three-argument form leaves the URI null and mandatory false.
		this(pPackageName, pAction, pRequired, null, false);
	}
	
	public CSAPolicyManager$PackageAction(String pPackageName, PolicyAction pAction, boolean pRequired, Uri pUri, boolean pMandatory)
	{
		this.packageName = pPackageName;
		this.action = pAction;
		this.required = pRequired;
		this.uri = pUri;
		this.mandatory = pMandatory;
	}
	
	@Override
	public String toString()
	{
		return "[" + this.packageName + "-" + this.action+ "-" + this.required + "]";
	}

	@Override
	public int compareTo(CSAPolicyManager$PackageAction another)
	{
		if (this.required != another.required)
	            return -Boolean.valueOf(this.required).compareTo(another.required);

	    	if (this.action != another.action)
	    		return this.action.compareTo(another.action);
	    	return String.valueOf(this.packageName).compareTo(String.valueOf(another.packageName));
	}
	
	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		// All fields go into one string, so the creator must read exactly one string back.
		dest.writeString(JsonProvider.encode(this));
	}
}
