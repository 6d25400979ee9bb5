/*
 * Holds three integer resource ids as public constants, which the static initializer assigns once
 * when the class loads.
 */
package com.dorbeno.install;

public final class PkgResourceIds {

  public static final int primaryResId;
  public static final int secondaryResId;
  public static final int tertiaryResId;

  // raw resource ids
  static {
    primaryResId = 2131099653;
    secondaryResId = 2131099654;
    tertiaryResId = 2131099651;
  }

}
