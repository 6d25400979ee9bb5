/*
 * Looks up DevicePolicyManager.getStorageEncryptionStatus by reflection once, at class load, and
 * maps its integer result to EncryptionStatus. An absent method or a reflection error during the
 * call gives NOT_SUPPORTED.
 */
package com.dorbeno.util;

import android.app.admin.DevicePolicyManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class StorageEncryptionQuery {
	private static String methodName = "getStorageEncryptionStatus";
	private static Method storageMethod;

	static {
		try {
			// A failed lookup leaves storageMethod null, which getEncryptionStatus reads as
			// NOT_SUPPORTED.
			storageMethod = DevicePolicyManager.class.getMethod(methodName);
		} catch(NoSuchMethodException ignored) {
		}
	}
	
	public static EncryptionStatus getEncryptionStatus(DevicePolicyManager dpm) {
		EncryptionStatus status;
		try {
			if(storageMethod == null) {
				status = EncryptionStatus.NOT_SUPPORTED;
			} else {
				// 3 is DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE,
				// 4 is DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY,
				// 5 is DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER
				int rawStatus = (Integer) storageMethod.invoke(dpm);
				boolean isActivated = rawStatus == 3 || rawStatus == 4 || rawStatus == 5;
				// Every status other than the active ones, including inactive and activating, counts as
				// DISABLED.
				status = isActivated ? EncryptionStatus.ENABLED : EncryptionStatus.DISABLED;
			}
		} catch(InvocationTargetException | IllegalAccessException e) {
			status = EncryptionStatus.NOT_SUPPORTED;
		}

		return status;
	}
}
