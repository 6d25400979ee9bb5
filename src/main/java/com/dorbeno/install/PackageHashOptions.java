/*
 * Mutable options for a package hash export: path, hash, label and flags.
 */
package com.dorbeno.install;

public final class PackageHashOptions 
						{
	public String path = "";
	public String hash = "";
	public String label = "";
	public int flags = -1;

}
