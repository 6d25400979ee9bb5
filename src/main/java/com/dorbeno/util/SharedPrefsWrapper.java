/*
 * Wraps an Android SharedPreferences instance behind the Prefs type. Reads go straight to the
 * preferences with the caller's default. Each write or removal opens its own editor and commits it
 * at once, so writes are not batched. The put methods return this so calls can be chained.
 */
package com.dorbeno.util;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public final class SharedPrefsWrapper extends Prefs
{
	private SharedPreferences prefs;

	@Override
	public final boolean getBoolean(String key, boolean def)
	{
		return prefs.getBoolean(key, def);
	}

	@Override
	public final long getLong(String key, long def)
	{
		return prefs.getLong(key, def);
	}

	@Override
	public final int getInt(String key, int def)
	{
		return prefs.getInt(key, def);
	}

	@Override
	public final Map getAll()
	{
		// Builds a new map on each call and turns every stored value into its String form with
		// String.valueOf, so numbers and booleans come back as text.
		Map out = new HashMap();
		Map in = prefs.getAll();
		for (Object key : in.keySet()) {
			out.put(key, String.valueOf(in.get(key)));
		}
		return out;
	}

	@Override
	public final String getString(String key, String def)
	{
		return prefs.getString(key, def);
	}

	public SharedPrefsWrapper(SharedPreferences prefs)
	{
		this.prefs = prefs;
	}

	@Override
	public final Prefs putBoolean(String key, boolean val)
	{
		// commit() writes synchronously and blocks until the write finishes, so a read right after
		// a put sees the new value.
		prefs.edit().putBoolean(key, val).commit();
		return this;
	}

	@Override
	public final Prefs putLong(String key, long val)
	{
		prefs.edit().putLong(key, val).commit();
		return this;
	}

	@Override
	public final Prefs putInt(String key, int val)
	{
		prefs.edit().putInt(key, val).commit();
		return this;
	}

	@Override
	public final Prefs putString(String key, String val)
	{
		// The debug line logs the value only after passing it through CsUtils.maskHash, not as
		// given.
		CsLogger.logDebugFormatted("SharedPrefsWrapper", "putString("+key+","+CsUtils.maskHash(val)+")");
		prefs.edit().putString(key, val).commit();
		return this;
	}

	@Override
	public final Prefs remove(String key)
	{
		prefs.edit().remove(key).commit();
		return this;
	}

	@Override
	public final void clear()
	{
		prefs.edit().clear().commit();
	}


}
