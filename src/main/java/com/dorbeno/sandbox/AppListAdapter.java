/*
 * Backs the app grid with the entries that AppList.loadAppEntries returns; these are read once
 * when the adapter is built. getView inflates a row or reuses a recycled one and treats it as a
 * TextView. It loads the entry's icon through the package manager, redraws any non-bitmap icon
 * into a bitmap, rescales it to a fixed density-tagged size and sets it as the top compound
 * drawable. It then sets the label text. getLaunchIntent and getListItem let the owning list map a
 * clicked position back to its entry and the intent that starts it.
 */
package com.dorbeno.sandbox;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorbeno.mgmt.LayoutIds2;
import com.dorbeno.util.CsLogger;

import org.apache.commons.lang3.StringEscapeUtils;

import java.util.List;

/**
 * List adapter for the app list.
 */
final class AppListAdapter extends BaseAdapter {
  private LayoutInflater inflater;

  /**
   * Owning activity; it also supplies the Context for new views, the package manager for icons and
   * the display metrics used for scaling.
   */
  final AppList list;

  /**
   * List of apps.
   */
  protected List items;

  /**
   * @param context The context.
   */
  public AppListAdapter(final AppList context) {
    super();
    this.list = context;
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // The list is filled only here, and nothing in this class reloads it, so a null result leaves
    // the adapter permanently empty (getCount returns 0).
    items = context.loadAppEntries();
  }

  /**
   * @param index The position in the list.
   * @return The Intent object.
   */
  public final Intent getLaunchIntent(final int index) {
    Intent result;
    if (items == null) {
      result = null;
    } else {
      // Copies the shared launcher template and then points it at the entry's package and class;
      // extras are added only when the entry carries a bundle.
      result = new Intent(AppList.launcherIntent);
      final ListItem entry = (ListItem) items.get(index);
      result.setClassName(entry.packageName, entry.className);
      if (entry.extras != null) {
        result.putExtras(entry.extras);
      }
    }
    return result;
  }

  /**
   * @param index The position in the list.
   * @return The ListItem.
   */
  public final ListItem getListItem(final int index) {
    return items == null ? null : (ListItem) items.get(index);
  }

  /**
   * @return The list size.
   */
  @Override
  public final int getCount() {
    return items != null ? items.size() : 0;
  }

  /**
   * @param position The position in the list.
   * @return The list item.
   */
  @Override
  public final Object getItem(final int position) {
    // Returns the boxed position rather than the ListItem; callers that need the entry use
    // getListItem.
    return Integer.valueOf(position);
  }

  /**
   * @param position The position in the list.
   * @return The list id.
   */
  @Override
  public final long getItemId(final int position) {
    return position;
  }

  @Override
  public final View getView(final int position, final View convertView, final ViewGroup parent) {
    View result;
    if (convertView == null) {
      // A recycled row keeps its old icon and text until both are overwritten below, so every row
      // property has to be reset on each call.
      result = inflater.inflate(LayoutIds2.appListItem, parent, false);
    } else {
      result = convertView;
    }
    CsLogger.logVerbose("AppList",
        "setting view for position " + position + " for " + items.get(position));
    final TextView textView = (TextView) result;
    final ImageView imageView = new ImageView(list);
    final ResolveInfo info = ((ListItem) items.get(position)).resolveInfo;
    Drawable icon;
    if (info != null) {
      icon = info.loadIcon(list.getPackageManager());
    } else {
      icon = null;
    }
    // Icons that are not bitmaps are drawn onto an ARGB_8888 canvas at their intrinsic size, so
    // the scaling step below can work on a Bitmap; a null icon skips both steps.
    if (icon != null && !(icon instanceof BitmapDrawable)) {
      final Bitmap bitmap = Bitmap.createBitmap(
          icon.getIntrinsicWidth(),
          icon.getIntrinsicHeight(),
          Bitmap.Config.ARGB_8888);
      final Canvas canvas = new Canvas(bitmap);
      icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
      icon.draw(canvas);
      icon = new BitmapDrawable(bitmap);
    } else {
      CsLogger.logVerbose("AppList", "icon = " + icon + " aborting conversion");
    }
    final DisplayMetrics dm = list.getResources().getDisplayMetrics();
    // Every icon becomes 96x96 pixels tagged as 320 dpi, and setTargetDensity makes it draw at
    // 96*dpi/320; for example, on a 480 dpi screen it draws at 144 pixels and on a 160 dpi screen
    // at 48.
    if (icon instanceof BitmapDrawable) {
      // Rescale to a fixed 96px at 320 dpi, then let the drawable scale to the screen density.
      final BitmapDrawable bd = (BitmapDrawable) icon;
      final Bitmap icn = Bitmap.createScaledBitmap(
          bd.getBitmap(),
          96,
          96,
          true);
      icn.setDensity(320);
      icon = new BitmapDrawable(icn);
      ((BitmapDrawable) icon).setTargetDensity(dm.densityDpi);
    }
    imageView.setImageDrawable(icon);
    // The ImageView only holds the drawable, and the same drawable is placed above the text with
    // its intrinsic bounds.
    textView.setCompoundDrawablesWithIntrinsicBounds(null, imageView.getDrawable(), null, null);
    String text;
    text = ((ListItem) items.get(position)).label.toString();
    // Removes one leading occurrence of the fixed prefix and its trailing space, so a label of
    // that prefix plus "Mail" shows as "Mail".
    if (text.startsWith("Exampleco ")) {
      text = text.replaceFirst("Exampleco ", "");
    }
    // Decodes HTML4 entities in the label, so "A &amp; B" is shown as "A & B".
    textView.setText(StringEscapeUtils.unescapeHtml4(text));
    return result;
  }
}
