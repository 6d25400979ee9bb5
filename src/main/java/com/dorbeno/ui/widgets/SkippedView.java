/*
 * A non-scrolling list view whose adapter is an AppFilterAdapter built from a filter string. When
 * inflated from XML, the filter comes from the unprefixed "filter" attribute, which is null when
 * absent; when built in code, it is the empty string. In the layout editor no adapter is set.
 */
package com.dorbeno.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class SkippedView extends ListView {

    public SkippedView(Context context) {
        super(context);
        setScrollContainer(false);
        if (!isInEditMode()) {
            setAdapter(new AppFilterAdapter(context, ""));
        }
    }

    public SkippedView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setScrollContainer(false);
        if (!isInEditMode()) {
            String filter = attrs.getAttributeValue(null, "filter");
            setAdapter(new AppFilterAdapter(context, filter));
        }
    }

    public SkippedView(Context context, AttributeSet attribSet, int defStyleAttr) {
        super(context, attribSet, defStyleAttr);
        setScrollContainer(false);
        if (!isInEditMode()) {
            String filter = attribSet.getAttributeValue(null, "filter");
            setAdapter(new AppFilterAdapter(context, filter));
        }
    }
}
