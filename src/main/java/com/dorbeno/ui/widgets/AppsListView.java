/*
 * Builds a ListView that fills itself at construction with an adapter over the apps held by the
 * InstallationManager singleton. All three standard view constructors run the same steps: one for
 * creation in code, and one each for layout inflation with and without a default style. Adapter
 * creation is skipped in edit mode, so a layout preview shows an empty list without touching the
 * manager.
 */
package com.dorbeno.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.dorbeno.mgmt.InstallationManager;
import com.dorbeno.util.CsLogger;

public class AppsListView extends ListView{

  public AppsListView(Context context) {
    super(context);
    CsLogger.logVerbose("AppListView", "AppListView");
    if(!isInEditMode()){
      final InstallationManager im = InstallationManager.getInstance();
      AppListAdapter adapter = new AppListAdapter(im.getApps(), context);
      setAdapter(adapter);
    }
  }
  
  public AppsListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    CsLogger.logVerbose("AppListView", "AppListView, attrs: "+attrs);
    if(!isInEditMode()){
      final InstallationManager im = InstallationManager.getInstance();
      AppListAdapter adapter = new AppListAdapter(im.getApps(), context);
      setAdapter(adapter);
    }
  }

  public AppsListView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    CsLogger.logVerbose("AppListView", "AppListView, attrs: "+attrs+" defStyle: "+defStyle);
    if(!isInEditMode()){
      final InstallationManager im = InstallationManager.getInstance();
      AppListAdapter adapter = new AppListAdapter(im.getApps(), context);
      setAdapter(adapter);
    }
  }

}
