package com.dorbeno.install;

/**
 * Values returned by PackageManagerImpl.getStatus, which never returns Error.
 */
public enum PackageStatus { 
	Error,
	NotInstalled,       // Neither the package nor its sandbox copy is installed
	OnlyInSandbox,      // Only the sandbox copy is installed
	NotInSandbox,       // No sandbox copy found
	AppLoaderMismatch,  // Package and sandbox copy have different MHASH
	OkInSandbox,        // Package and sandbox copy have same MHASH
	StaleInSandbox      // Obsolete sandbox copy
};
