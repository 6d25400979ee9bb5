/*
 * One log filter rule: a tag glob compiled to a regex, a minimum priority, and an exclude flag.
 */
package com.dorbeno.logserver;

import java.util.regex.Pattern;

final class FilterRule {
	Pattern pattern;
	int minPriority;
	boolean exclude;
	public FilterRule(String pattern, int minPriority, boolean exclude) {
		this.pattern = Pattern.compile(LogFilter.globToRegex(pattern));
		this.minPriority = minPriority;
		this.exclude = exclude;
	}
}
