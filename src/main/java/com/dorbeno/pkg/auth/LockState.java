package com.dorbeno.pkg.auth;

/**
 * Indicates the current locked state
 */
public enum LockState
{
  /**
   * Declaration order fixes each constant's ordinal(), so reordering changes ordinal values.
   */
  UNLOCKED,
  LOCKED,
  WARNING;
}
