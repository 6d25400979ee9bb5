/*
 * Three outcomes that StorageEncryptionQuery reports for device storage encryption.
 */
package com.dorbeno.util;

public enum EncryptionStatus {
	NOT_SUPPORTED, DISABLED, ENABLED
}
