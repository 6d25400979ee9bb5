/*
 * Destination for outgoing JSON text; CommandProxy passes each serialized command to send.
 */
package com.dorbeno.client;

import java.io.IOException;

public interface MessageSink {
	void send(String json) throws IOException;
}
