/*
 * Menu cell that shows an optional icon above or beside a text title, using weighted layout params
 * that give the icon 0.8 and the label 0.2 of the space. It stores the title as its view tag so
 * ItemStrip can report it. setSelected changes the label colour and swaps to the selected icon
 * when one exists, and does nothing when the state is unchanged.
 */
package com.dorbeno.sandbox;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Displays a menu item.
 */
final class ItemView extends LinearLayout {

  private boolean selected = false;
  private TitledIcons data;
  private TextView label;
  private ImageView icon;

  public ItemView(Context context, TitledIcons icons) {
    super(context);
    this.data = icons;
    label = new TextView(getContext());
    label.setTextSize(14f);
    label.setText(data.title);
    label.setGravity(Gravity.CENTER_VERTICAL);
    LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.FILL_PARENT,
        LinearLayout.LayoutParams.FILL_PARENT, 0.2f);
    label.setLayoutParams(labelParams);
    // The ImageView is created only when an icon is provided, so the icon field stays null
    // otherwise.
    if (data.icon != null) {
      icon = new ImageView(getContext());
      icon.setImageDrawable(data.icon);
      LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.FILL_PARENT,
          LinearLayout.LayoutParams.FILL_PARENT, 0.8f);
      icon.setLayoutParams(iconParams);
      this.addView(icon);
    }
    LinearLayout.LayoutParams selfParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.FILL_PARENT,
        LinearLayout.LayoutParams.FILL_PARENT, 1f);
    setLayoutParams(selfParams);
    // Padding comes from ItemStrip's shared static value, so changing it affects every item built
    // afterwards.
    setPadding(ItemStrip.itemPadding, ItemStrip.itemPadding,
        ItemStrip.itemPadding, ItemStrip.itemPadding);
    addView(label);
    // The title serves as the tag that ItemStrip.getTagAt returns.
    setTag(data.title);
  }

  @Override
  public final void setSelected(boolean sel) {
    // The guard skips redundant redraws when updateSelection sends the same state repeatedly.
    if (this.selected != sel) {
      this.selected = sel;
      if (sel) {
        // Selected items use the blue highlight colour, and unselected items go back to opaque
        // white.
        label.setTextColor(0xff429ac8);
        if (data.selectedIcon != null && icon != null) {
          icon.setImageDrawable(data.selectedIcon);
        }
      }
      else {
        label.setTextColor(0xffffffff);
        if (data.icon != null) {
          icon.setImageDrawable(data.icon);
        }
      }
    }
  }
}
