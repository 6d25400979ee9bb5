/*
 * Feeds a list view with one row per AppAction, showing the icon and title taken from each item's
 * appPolicy. The constructor keeps the given list, or an empty one, and initializes the image
 * loader. getView then inflates or reuses a row, hands the icon URL to that loader and sets the
 * title text. Positions serve as item ids, and every row reports itself disabled.
 */
package com.dorbeno.ui.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dorbeno.mgmt.AppAction;
import com.dorbeno.mgmt.LayoutIds2;
import com.dorbeno.mgmt.ViewIds;
import com.dorbeno.ui.UiUtils;
import com.dorbeno.util.CsLogger;

import java.util.List;
import java.util.Vector;

public final class AppListAdapter implements ListAdapter {

    private final List apps;

    public AppListAdapter(List apps, Context context) {
        CsLogger.logVerbose("AppListAdapter", "AppListAdapter apps = " + apps + " context = " + context);
        // A null list becomes an empty Vector, so getCount returns 0 instead of throwing on null.
        this.apps = apps != null ? apps : new Vector();
        // The image loader singleton used in getView has to be initialized before displayImage is
        // called.
        UiUtils.initImageLoader(context);
    }

    @Override
    public final void registerDataSetObserver(DataSetObserver dataSetObserver) {
    }

    @Override
    public final void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
    }

    @Override
    public final int getCount() {
        return apps.size();
    }

    @Override
    public final Object getItem(int i) {
        return apps.get(i);
    }

    @Override
    public final long getItemId(int i) {
        return i;
    }

    @Override
    public final boolean hasStableIds() {
        return false;
    }

    @Override
    public final View getView(int i, View view, ViewGroup viewGroup) {
        CsLogger.logVerbose("AppListAdapter", "AppListAdapter : " + i);
        // A recycled row passed in by the list is reused; only when none is given is a new row
        // inflated, with no parent.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(LayoutIds2.app_list_item, null);
        }
        
        ImageView iconView = (ImageView)view.findViewById(ViewIds.app_icon);
        view.findViewById(ViewIds.app_badge);
        
        TextView title = (TextView)view.findViewById(ViewIds.app_title);
        
        // Every element must be an AppAction; any other type throws ClassCastException here.
        AppAction app = (AppAction)getItem(i);
        
        CsLogger.logVerbose("AppListAdapter", "app = " + app);
        
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(app.appPolicy.icon_url, iconView);
        title.setText(app.appPolicy.title);
        return view;
    }

    @Override
    public final int getItemViewType(int i) {
        return 1;
    }

    @Override
    public final int getViewTypeCount() {
        return 1;
    }

    @Override
    public final boolean isEmpty() {
        return apps == null || apps.isEmpty();
    }

    @Override
    public final boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public final boolean isEnabled(int i) {
        // Together with areAllItemsEnabled returning false, no row is clickable or selectable.
        return false;
    }
}
