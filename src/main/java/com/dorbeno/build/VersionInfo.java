/*
 * Holds the build identifier and version name as public static strings.
 */
package com.dorbeno.build;

public final class VersionInfo
{
	public static String buildId = "20151207-171750-r3.1548.17-junos";
	public static String versionName = "1.3.4.1548.17";
    
}
