/*
 * Carries the reason an archive failed ApkVerifier's consistency checks.
 */
package com.dorbeno.util;

public final class VerifyException extends Exception
{
  public VerifyException(String message)
  {
    super(message);
  }
}
