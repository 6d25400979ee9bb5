/*
 * Outcome of a pre-install package check; OK when no check failed.
 */
package com.dorbeno.util;

public enum InstallCheckResult {
	OK, InvalidApk, BadSignature, ChangedSharedUid, ConflictAuthority, PackageNameMismatch, VersionDowngrade, SdkVersionMismatch, VersionSmallerThanPolicy
}
