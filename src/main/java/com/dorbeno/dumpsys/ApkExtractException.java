/*
 * Checked exception that keeps the DumpsysWriter involved and the bare reason, while its message
 * adds a fixed prefix.
 */
package com.dorbeno.dumpsys;

final class ApkExtractException extends Exception {
	public ApkExtractException(DumpsysWriter writer, String reason) {
		super("Fail to extract APK: " + reason);
		this.writer = writer;
		this.reason = reason;
	}
	public final String getReason() {
		return reason;
	}
	final DumpsysWriter writer;
	private String reason;
}
