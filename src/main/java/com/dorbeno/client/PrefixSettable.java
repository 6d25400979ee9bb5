/*
 * Lets callers set the message-id prefix on a proxy built by CommandProxy, which also implements
 * this interface.
 */
package com.dorbeno.client;

public interface PrefixSettable {
	void setPrefix(String prefix);
}
