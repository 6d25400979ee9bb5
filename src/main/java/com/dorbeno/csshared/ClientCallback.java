/*
 * An empty abstract type that SandboxServiceClient holds in its callback field.
 */
package com.dorbeno.csshared;

public abstract class ClientCallback
{
}
