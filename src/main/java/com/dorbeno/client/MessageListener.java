package com.dorbeno.client;

/**
 * Receives each message the stub backend sends to the client, as JSON text.
 */
public interface MessageListener {
	void onMessage(String payload);
}
