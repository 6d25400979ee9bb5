/*
 * Lists eight connection states, from disabled through error.
 */
package com.dorbeno.csshared;

public enum ConnectionState
{
  disabled, disconnected, needUserInput, userDialog, connecting, connected, disconnecting, error;
}
