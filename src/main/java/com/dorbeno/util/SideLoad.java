/*
 * Builds a registry of side-load entries from numbered properties "sideload.1", "sideload.2" and
 * so on. load picks a URL prefix by matching the app's own signing certificate against known ones,
 * then parses each line. It adds a line only when every key=value condition on that line matches
 * the installed package. Entries live in one static map, guarded by synchronized blocks in load
 * and getEntry. applyPolicy then copies the versions from that map into a DevicePolicy.
 */
package com.dorbeno.util;

import android.content.Context;
import android.content.pm.PackageManager;

import dorbeno.api.samsung.mdm.TrustedCertificates;
import com.dorbeno.api.DevicePolicy;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Side-load entries parsed from properties: package name, target version code
 * and download URL, keyed by package name.
 */
public final class SideLoad
{
	public String packageName;
	public int versionCode;
	public String url;
	private static HashMap entries = new HashMap();

	@Override
	public final String toString()
	{
		return packageName + "," + versionCode + "," + url;
	}

	private SideLoad()
	{
	}

	public static SideLoad getEntry(String packageName)
	{
		synchronized (entries) {
			return (SideLoad) entries.get(packageName);
		}
	}

	public static boolean hasEntry(String packageName)
	{
		return entries.containsKey(packageName);
	}

	public static Map getEntries()
	{
		// Returns the same map that load clears and refills, not a snapshot of it.
		return entries;
	}

	public static void applyPolicy(DevicePolicy policy)
	{
		// Only rules whose package has an entry are changed; the others keep their source and
		// target as they were.
		for (DevicePolicy.AppPolicy rule : policy.app_rules) {
			String packageName = rule.package_name;
			if (entries.containsKey(packageName)) {
				rule.source = "enterprise";
				rule.versioncode_target = getEntry(rule.package_name).versionCode;
			}
		}
		// keySet is a view of the static map, so side_loads reflects any later load.
		policy.side_loads = entries.keySet();
	}

	public static void load(Context context, Properties properties, Map map)
	{
		SideLoad sideload;
		String packageSig = null;
		String tag = "sideload.props";
		CsLogger.logDebugFormatted(tag, "init");
		synchronized (entries) {
			try {
				// Flag 64 is PackageManager.GET_SIGNATURES. Only the first signature is compared,
				// and any signature not in the known list leaves packageSig null.
				packageSig = context.getPackageManager().getPackageInfo(context.getPackageName(), 64).signatures[0].toCharsString();
				if (packageSig.equals(TrustedCertificates.certificates[0])) {
					packageSig = "dev";
				} else if (packageSig.equals(TrustedCertificates.certificates[1])) {
					packageSig = "mobilespaces";
				} else if (packageSig.equals(TrustedCertificates.certificates[2])) {
					packageSig = "pulse";
				} else {
					CsLogger.logErrorPlain(tag, "unknown pkg sig: " + packageSig);
					packageSig = null;
				}
			} catch (PackageManager.NameNotFoundException e) {
				CsLogger.logErrorWithThrowable(tag, "failed to determine pkg sig", e);
				packageSig = null;
			}

			// With packageSig null this looks up "sideload.prefix.null", and when that key is
			// absent it falls back to the plain "sideload.prefix".
			String sideloadPrefix = properties.getProperty("sideload.prefix."+packageSig);
			if (sideloadPrefix == null) {
				sideloadPrefix = properties.getProperty("sideload.prefix");
			}
			entries.clear();

			int i = 0;
			PackageInfoMap packageInfoMap = new PackageInfoMap(context, map);
			// Indices are read in order from 1, and the first missing number ends the load, so
			// entries after a gap are never read.
			do {
				i++;
				String line = properties.getProperty("sideload."+i);
				if (line == null) {
					return;
				}
				try {
					StringTokenizer tokenizer = new StringTokenizer(line, ",");
					sideload = new SideLoad();
					// The package name and version are taken by position from the first two
					// tokens. A missing token or a bad number throws, and the catch below logs it
					// and moves on to the next index.
					sideload.packageName = tokenizer.nextToken();
					sideload.versionCode = Integer.parseInt(tokenizer.nextToken().trim());
					// When a package name appears twice, the first line that was added wins.
					if (entries.containsKey(sideload.packageName)) {
						continue;
					}
					packageInfoMap.setPackageName(sideload.packageName);
					String resolvedUrl = matchUrl(line, packageInfoMap);
					if (resolvedUrl == null) {
						CsLogger.logErrorPlain(tag, "no url in: " + line);
						continue;
					}
					sideload.url = sideloadPrefix + resolvedUrl;
					CsLogger.logErrorPlain(tag, "add entry " + sideload.packageName+" "+sideload.url);
					entries.put(sideload.packageName, sideload);
				} catch (Exception e) {
					CsLogger.logErrorWithThrowable(tag, "SideLoads: failed to parse: " + line, e);
				}
			} while (true);
		}
	}

	/**
	 * Returns the url= value only if every other key=value token on the line matches. Tokens
	 * without "=", such as the leading package name and version, are skipped. A token placed after
	 * url= can still reject the line.
	 */
	private static String matchUrl(String line, Map packageInfoMap)
	{
		String url = null;
		StringTokenizer tokenizer;
		String token;
		String key;
		String value;
		String mapvalue;

		if (line != null) {
			tokenizer = new StringTokenizer(line, ",");
			while (tokenizer.hasMoreTokens()) {
				token = tokenizer.nextToken();
				String[] split = token.split("=", 2);
				if (split.length < 2) {
					continue;
				}
				key = split[0].trim();
				value = split[1].trim();
				if (key.equals("url")) {
					url = value;
					continue;
				}
				// "versioncode" resolves to the installed version, or to "notfound" when the
				// package is absent. Other keys come from the delegate map.
				mapvalue = (String) packageInfoMap.get(key);
				if (mapvalue == null) {
					mapvalue = "<not found>";
				}
				// a leading "!" negates the match
				boolean isPositiveMatch = true;
				if (value.startsWith("!")) {
					value = value.substring(1);
					isPositiveMatch = false;
				}
				// Values are regexes matched against the whole string. For example, with
				// versioncode=!5 and version 5 installed, "5".matches("5") is true, which differs
				// from false, so the line is rejected. With version 4 installed the line passes.
				if (mapvalue.matches(value) != isPositiveMatch) {
					CsLogger.logVerboseFormatted("sideload.props", "match failed for %s=%s prop val=%s", key, value, mapvalue);
					return null;
				}
			}
			return url;
		}
		return url;
	}
}
