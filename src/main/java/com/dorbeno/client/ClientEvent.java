/*
 * Event object that carries only its source and no further data.
 */
package com.dorbeno.client;

import java.util.EventObject;

public final class ClientEvent extends EventObject {

	public ClientEvent(Object source) {
		super(source);
	}

}
