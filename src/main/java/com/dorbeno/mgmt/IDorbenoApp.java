/*
 * Lets components obtain the application's shared sandbox service client.
 */
package com.dorbeno.mgmt;

import com.dorbeno.csshared.SandboxServiceClient;

public interface IDorbenoApp {

	SandboxServiceClient getService();

}
