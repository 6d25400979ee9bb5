/*
 * Orders package actions with required ones first, then by the declared order of the action enum,
 * then by package name, where a null name compares as the text "null". This is the same ordering
 * as the action's own compareTo.
 */
package com.dorbeno.policy;

import java.util.Comparator;

final class CSAPolicyManager$2 implements Comparator {
	final /* synthetic */ CSAPolicyManager manager;

	CSAPolicyManager$2(final CSAPolicyManager manager) {
		super();
		this.manager = manager;
	}
	
	@Override
	public final int compare(final Object object1, final Object object2) {
		final CSAPolicyManager$PackageAction pa1 = (CSAPolicyManager$PackageAction) object1;
		final CSAPolicyManager$PackageAction pa2 = (CSAPolicyManager$PackageAction) object2;
		if (pa1.required != pa2.required) {
			return -Boolean.valueOf(pa1.required).compareTo(pa2.required);
		}
		if (pa1.action != pa2.action) {
			return pa1.action.compareTo(pa2.action);
		}
		return String.valueOf(pa1.packageName).compareTo(String.valueOf(pa2.packageName));
	}
}
