/*
 * Checked exception with a message, thrown when the domain list cannot be parsed.
 */
package com.dorbeno.mgmt;

final class DomainListException extends Exception {
	public DomainListException(String message) {
		super(message);
	}
}
