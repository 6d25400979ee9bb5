/*
 * A list row that inflates an icon, a title and a counter into itself and fills them from XML
 * attributes and later calls. The two-argument constructor reads a title string and a drawable
 * resource from styled attributes, then shows them in the active colour with a single icon.
 * setText colours the title by a count, setDrawable picks one of two images by a state flag, and
 * setCounter shows or hides the whole row depending on whether the counter is zero. The setters
 * rely on the child views found by the attribute constructor; the one-argument constructor leaves
 * those fields null.
 */
package com.dorbeno.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorbeno.mgmt.ColorRes;
import com.dorbeno.mgmt.DrawableIds;
import com.dorbeno.mgmt.LayoutIds2;
import com.dorbeno.mgmt.StyleableIds;
import com.dorbeno.mgmt.ViewIds;

public class InstallationsListEntryLayout extends LinearLayout {

    private ImageView iconView;
    private TextView counterText;
    private TextView titleText;

    public InstallationsListEntryLayout(Context context) {
        super(context);
    }

    public InstallationsListEntryLayout(final Context context, AttributeSet attrs) {
        super(context, attrs);
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as the root attaches the layout's views as children of this row, so
        // mainView is this row itself.
        final View mainView = inflater.inflate(LayoutIds2.installationsListEntry,
                this);
        counterText = (TextView) mainView.findViewById(ViewIds.counter);
        titleText = (TextView) mainView.findViewById(ViewIds.title);
        iconView = (ImageView) mainView.findViewById(ViewIds.icon);
        // Index 0 is read as the icon's resource id and index 1 as the title, by their position in
        // the styleable array.
        final TypedArray typedAttr = getContext().obtainStyledAttributes(attrs, StyleableIds.styleableAttrs2);
        String title = typedAttr.getString(1);
        // -1 is returned when the attribute is not set in XML.
        int resId = typedAttr.getResourceId(0, -1);
        // A count of 1 gives the title the active colour.
        setText(title, 1);
        // The same id is passed for both states, so the icon is resId whatever the state.
        setDrawable(resId, resId, 1);
        typedAttr.recycle();
    }

    public void setText(String message, int count) {
        Log.v("InstallationListEntryLayout", "setting text: " + message + " counter :" + count);
        titleText.setText(message);
        // Only a count of exactly 0 gives the inactive colour; any other value, negative ones
        // included, gives the active colour.
        titleText.setTextColor(count == 0 ? getContext().getResources().getColor(ColorRes.inactiveText)
                : getContext().getResources().getColor(ColorRes.activeText));
    }

    public void setDrawable(int on, int off, int state) {
        Log.v("InstallationListEntryLayout", "setting icon : " + on);
        // Any non-zero state picks on; state 0 picks off.
        iconView.setImageDrawable(getContext().getResources().getDrawable((state != 0) ? on : off));
    }

    public void setDrawable(Drawable on, Drawable off, int state) {
        Log.v("InstallationListEntryLayout", "setting icon : " + on);
        iconView.setImageDrawable((state != 0) ? on : off);
    }

    public void setCounter(int counter) {
        if (counter == 0) {
            // Hides the whole row, not just the counter text, so a zero counter removes the entry
            // from view.
            setVisibility(View.GONE);
            counterText.setCompoundDrawablesWithIntrinsicBounds(
                    getResources().getDrawable(DrawableIds.emptyCounter), null, null,
                    null);
            counterText.setText("");
        } else {
            setVisibility(View.VISIBLE);
            counterText.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    null, null);
            // For example, a counter of 3 shows the row with the text "3" and no side drawable.
            counterText.setText(Integer.toString(counter));
        }
    }
}
