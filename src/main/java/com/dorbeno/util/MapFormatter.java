/*
 * Formats map entries as "key=value" lines and stops with "..." when the next line would push the
 * text past 1000 characters.
 */
package com.dorbeno.util;

import java.util.Map;

public final class MapFormatter {
	public static final String formatMap(Map map) {
		StringBuilder builder = new StringBuilder();

		for(Object key : map.keySet()) {
			String kv = String.format("%s=%s\n", key, map.get(key));

			if(builder.length() + kv.length() > 1000) {
				builder.append("...");
				break;
			} else {
				builder.append(kv);
			}
		}

		return builder.toString();
	}
}
