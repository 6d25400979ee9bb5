/*
 * Horizontal bar with one ItemView for each entry in AppList.menuActions, built in that order at
 * construction. Screen-coordinate points are compared against each child's on-screen rectangle,
 * both to highlight the item under a touch and to return that item's tag, its title.
 */
package com.dorbeno.sandbox;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Vector;

/**
 * Holds menu items.
 */
final class ItemStrip extends LinearLayout {

  static int itemWidth = 60;
  static int itemPadding = 10;

  Vector items = new Vector();
  /**
   * Reused output buffer for getLocationOnScreen, so hit tests allocate nothing; it also means
   * isPointInside is not reentrant.
   */
  private int[] location = new int[2];

  /**
   * @return The tag of the item under the given screen point, or null if there is none.
   */
  static String getTagAt(ItemStrip strip, int x, int y) {
    // Checks children in insertion order and returns the first match, so when a point lies on the
    // shared border of two neighbours the left one wins.
    for (LinearLayout item : (Vector<LinearLayout>) strip.items) {
      if (strip.isPointInside(item, x, y) && item.getTag() != null) {
        return item.getTag().toString();
      }
    }
    return null;
  }

  public ItemStrip(Context context) {
    super(context);
    super.setOrientation(HORIZONTAL);
    populateItems();
  }

  private void populateItems() {
    for (int i = 0; i < AppList.menuActions.size(); i++) {
      ItemView itemView = new ItemView(getContext(),
          (TitledIcons) AppList.menuActions.get(i));
      items.add(itemView);
      addView(itemView);
    }
  }

  public final void updateSelection(int x, int y) {
    // Every item is updated on each call, so moving the point off an item deselects it.
    for (ItemView i : (Vector<ItemView>) items) {
      i.setSelected(isPointInside(i, x, y));
    }
  }

  final boolean isPointInside(View v, int x, int y) {
    v.getLocationOnScreen(location);
    int minX = location[0];
    int minY = location[1];
    int w = v.getWidth();
    int h = v.getHeight();
    // The bounds include both edges; for example, an item at x=100 that is 60 wide matches x from
    // 100 through 160.
    if (x >= minX && x <= minX + w &&
        y >= minY && y <= minY + h) {
      return true;
    } else {
      return false;
    }
  }
}
