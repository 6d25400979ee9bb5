/*
 * Defines the package queries the rest of the program uses and holds one process-wide instance of
 * them. init must run before get. It builds a PackageManagerImpl from the given context on the
 * first call and ignores later calls, while get throws a RuntimeException until init has run.
 * Because the class extends Observable, observers can register on that instance.
 */
package com.dorbeno.install;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Observable;

public abstract class PackageManagerBase extends Observable
{
	public abstract CSAPackageInfoEx getPackageInfo(String FullCsPackageName, boolean full_check) throws PackageManager.NameNotFoundException, IOException;
	public abstract String exportPackageHash(String pkg_name, OutputStream os, PackageHashOptions options) throws PackageManager.NameNotFoundException, IOException;
	public abstract List getPackagesInfo(List filter, boolean full_check, boolean track_progress);
    public abstract void clearPackageCache(String name);
    public abstract PackageStatus getStatus(String pkg_name);
	private static PackageManagerBase instance;
    public abstract List getInstalledPackages();
    public abstract List getCachedPackageInfos();
    public abstract List getSystemPackagesInfo();
    
	public static void init(Context context)
	{
		if (instance == null) {
		    instance = new PackageManagerImpl(context);
		}
	}
	
	public static PackageManagerBase get()
	{
	    if (instance == null) {
	        throw new RuntimeException("CSAPackageManager not initialized");
	    }
	    
		return instance;
	}
	
}
