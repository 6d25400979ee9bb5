package com.dorbeno.sandbox;

/**
 * Pairs a display label with an app list item.
 */
final class ComponentLabel {

  /**
   * The item.
   */
  public ListItem item;

  /**
   * The displayed label.
   */
  public String label;

  /**
   * @param item The list item.
   * @param label The item label.
   */
  public ComponentLabel(final ListItem item, final String label) {
    this.item = item;
    this.label = label;
  }
}
