/*
 * Accepts only non-null, non-empty strings; a non-String argument makes the cast throw.
 */
package com.dorbeno.net;

import android.text.TextUtils;

import com.dorbeno.util.Predicate;

final class DorbenoServerService$20
	implements Predicate
{

	DorbenoServerService$20()
	{
	}

	@Override
	public final boolean test(Object obj)
	{
		obj = (String)obj;
		return !TextUtils.isEmpty(((CharSequence) (obj)));
	}
}
