/*
 * Selects which of the two strategies picks the next downloads.
 */
package com.dorbeno.install;

public enum DownloadPolicy
{
	CARELESS, POLICY_OPTIMIZED
}
