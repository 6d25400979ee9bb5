package com.dorbeno.sandbox;

import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

/**
 * A wrapper for a discovered app.
 */
public final class ListItem {

  /**
   * The app's extras.
   */
  public Bundle extras;

  /**
   * The resolved intent.
   */
  public ResolveInfo resolveInfo;

  /**
   * The app's name.
   */
  public CharSequence label;

  /**
   * The icon.
   */
  public Drawable icon;

  /**
   * The app's package.
   */
  public String packageName;

  /**
   * The app's component.
   */
  public String className;

  /**
   * @param manager The package manager.
   * @param info The resolved intent.
   */
  ListItem(final PackageManager manager, final ResolveInfo info) {
    this.resolveInfo = info;
    final CharSequence labelSeq = info.loadLabel(manager);
    ComponentInfo ci = info.activityInfo;
    if (ci == null) {
      ci = info.serviceInfo;
    }
    this.label = labelSeq;
    if (label == null && ci != null) {
      this.label = resolveInfo.activityInfo.name;
    }
    this.icon = info.loadIcon(manager);
    this.packageName = ci.applicationInfo.packageName;
    this.className = ci.name;
  }

  /**
   * Creates an empty item whose fields are filled in by the caller.
   */
  public ListItem() {
  }

  @Override
  public String toString() {
    return "ListItem{"
    + "resolveInfo=" + resolveInfo
    + ", label=" + label
    + ", icon=" + icon
    + ", packageName='" + packageName + '\''
    + ", className='" + className + '\''
    + ", extras=" + extras
    + '}';
  }
}
