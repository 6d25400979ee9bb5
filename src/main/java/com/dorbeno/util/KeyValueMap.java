/*
 * Sorted string map that saves itself to Prefs as two comma-joined strings, one of keys and one of
 * values, under names built from the prefix given at construction. Because a TreeMap iterates keys
 * and values in the same sorted key order, the n-th saved key and the n-th saved value belong
 * together.
 */
package com.dorbeno.util;

import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * string map saved as comma-joined keys and values
 */
public final class KeyValueMap extends TreeMap {

	private final String prefix;

	public KeyValueMap(String moniker) {
		this.prefix = moniker;

		// Both tokenizers read an empty string, so the loop adds nothing and the map starts empty.
		StringTokenizer keys = new StringTokenizer("", ",");
		StringTokenizer values = new StringTokenizer("", ",");
		if (keys.countTokens() == values.countTokens()) {
			while (keys.hasMoreElements()) {
				put(keys.nextToken(), values.nextToken());
			}
		}
	}

	/**
	 * Stores the values first, then the keys; e.g. prefix "p" with {b=2, a=1} stores
	 * p_VALUES="1,2," and p_KEYS="a,b,".
	 */
	public final void saveTo(Prefs prefs) {
		prefs.putString(prefix + "_VALUES", joinValues());
		prefs.putString(prefix + "_KEYS", joinKeys());
	}

	private String joinValues() {
		StringBuffer vars = new StringBuffer();
		for (Iterator it = values().iterator(); it.hasNext();) {
			// Each value is cast to String, so a non-string value throws ClassCastException; every
			// token, the last included, is followed by a comma.
			vars.append(String.format("%s%s", (String) it.next(), ","));
		}
		return vars.toString();
	}

	private String joinKeys() {
		StringBuffer vars = new StringBuffer();
		for (Iterator it = keySet().iterator(); it.hasNext();) {
			vars.append(String.format("%s%s", (String) it.next(), ","));
		}
		return vars.toString();
	}
}
