package com.dorbeno.util;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

/**
 * Map view over a delegate map that resolves the key "versioncode" to the
 * installed version code of the current package.
 */
final class PackageInfoMap extends AbstractMap
{
	Map delegate;
	private Context context;
	private String packageName;

	@Override
	public final Object get(Object obj)
	{
		return resolve(obj);
	}

	final void setPackageName(String packageName1)
	{
		packageName = packageName1;
	}

	public PackageInfoMap(Context context1, Map map)
	{
		delegate = map;
		context = context1;
	}

	@Override
	public final Set entrySet()
	{


		// Iteration never includes the computed versioncode key.
		return delegate.entrySet();
	}

		/**
		 * "versioncode" returns the installed version of the package set by setPackageName, or
		 * "notfound"; other keys come from the delegate and must be strings.
		 */
		private String resolve(Object obj)
		{
			boolean hasversioncode;

			hasversioncode = String.valueOf(obj).equals("versioncode");
			if (hasversioncode) {
				String s = "notfound";
				try {
					s = String.valueOf(context.getPackageManager().getPackageInfo(packageName, 0).versionCode);
				} catch (PackageManager.NameNotFoundException e) {
					// package not installed
				}
				return s;
			} else {
				return (String) delegate.get(obj);
			}
		}
}
