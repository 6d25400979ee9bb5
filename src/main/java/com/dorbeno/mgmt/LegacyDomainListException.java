/*
 * Checked exception with a message, thrown by LegacyRegistrationManager.getDomains when the domain
 * list cannot be parsed.
 */
package com.dorbeno.mgmt;

final class LegacyDomainListException extends Exception {
	public LegacyDomainListException(String message) {
		super(message);
	}
}
