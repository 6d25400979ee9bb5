/*
 * Mutable pair that holds a name and an integer count, both public.
 */
package com.dorbeno.install;

final class NameCount
{
	public NameCount(String n, int c)
	{
		name = n;
		count = c;
	}

	public int count;
	public String name;
}
