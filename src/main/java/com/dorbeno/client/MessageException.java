/*
 * Unchecked error for message parse or write failures; only this package can construct it.
 */
package com.dorbeno.client;

public final class MessageException extends RuntimeException {
	MessageException(String msg) {
		super(msg);
	}

	MessageException(Throwable t) {
		super(t);
	}

	MessageException(String msg, Throwable t) {
		super(msg, t);
	}
}
