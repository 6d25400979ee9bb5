/*
 * Holds one menu entry's title together with its normal and selected icons; ItemView reads these
 * and treats either icon as optional.
 */
package com.dorbeno.sandbox;

import android.graphics.drawable.Drawable;

/**
 * For the menu view.
 */
final class TitledIcons {
  public String title;
  public Drawable icon;
  public Drawable selectedIcon;

  public TitledIcons(String title, Drawable icon, Drawable selectedIcon) {
    this.title = title;
    this.icon = icon;
    this.selectedIcon = selectedIcon;
  }
}
