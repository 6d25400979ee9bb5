/*
 * Binds one row per DevicePolicy.AppPolicy. Each row combines the policy with the app's AppInfo
 * from CSAAppManager's info map and with PackageInfo entries held by the owning
 * PolicyAppsListFragment. A row shows title, routing icon and label, status, target version,
 * package name and installed versions. It also shows an update button for csonly packages whose
 * sandboxed and current version codes differ. The expanded array holds each row's open or closed
 * state; AppItemClickListener flips it through toggleExpanded, and getView reapplies it on every
 * bind.
 */
package com.dorbeno.ui.widgets;

import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorbeno.activation.CsonlyUtils;
import com.dorbeno.activation.LoaderManager;
import com.dorbeno.api.DevicePolicy;
import com.dorbeno.api.RoutingMode;
import com.dorbeno.mgmt.ColorRes;
import com.dorbeno.mgmt.DrawableIds;
import com.dorbeno.mgmt.LayoutIds2;
import com.dorbeno.mgmt.StringIds2;
import com.dorbeno.mgmt.ViewIds;
import com.dorbeno.state.AppInfo;
import com.dorbeno.state.AppState;
import com.dorbeno.state.CSAAppManager;
import com.dorbeno.ui.frag.PolicyAppsFragment;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.CsUtils;
import com.dorbeno.util.SideLoad;

import java.util.Map;

final class AppListAdapter2 extends BaseAdapter
{

    public AppListAdapter2(final PolicyAppsListFragment owner, final DevicePolicy.AppPolicy[] policies)
    {
        this.owner = owner;
        this.policies = policies;
        // The info map is read once here and kept; rows look up their AppInfo in it by package
        // name.
        CSAAppManager.getInstance();
        appInfos = CSAAppManager.getInfoMap();
        // One flag per policy, all false, so every row starts collapsed; policies must be
        // non-null, and its length fixes the valid positions.
        expanded = new boolean[policies.length];
    }
    
    @Override
    public final int getCount()
    {
        return policies.length;
    }

    @Override
    public final Object getItem(final int position)
    {
        return policies[position];
    }

    @Override
    public final long getItemId(final int position)
    {
        return 0L;
    }

    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent)
    {
        View view = null;
        if(convertView == null)
        {
            final LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService("layout_inflater");
            view = inflater.inflate(LayoutIds2.Q, null);
			// The background colour is set only on fresh inflation; recycled views already carry
			// it.
			view.setBackgroundColor(owner.getResources().getColor(ColorRes.f));
        } else
        {
            view = convertView;
        }
        final View progid = view.findViewById(ViewIds.h);
        // Hidden on every bind so a recycled row does not keep a spinner; it is shown again below
        // only while a tracked update download is unfinished.
        progid.setVisibility(View.GONE);
        final TextView titleview = (TextView)view.findViewById(ViewIds.bk);
        titleview.setText(policies[position].title);
        CsLogger.logVerbose("policy.apps.view", (new StringBuilder()).append("setting view for = ").append(policies[position].package_name).toString());
                                                                       
        final ImageView iconview = (ImageView)view.findViewById(ViewIds.bg);
        final ProgressButton button = (ProgressButton)view.findViewById(ViewIds.cl);
        final ImageView badge = (ImageView)view.findViewById(ViewIds.aq);
        final AppInfo info = (AppInfo)appInfos.get(policies[position].package_name);
        // An app with no AppInfo entry counts as InSandbox, which hides the icon and badge views
        // and selects the InSandbox status text.
        final AppState state = info != null ? info.state : AppState.InSandbox;
        iconview.setVisibility(state.isInSandbox() ? View.GONE : View.VISIBLE);
        badge.setVisibility(state.isInSandbox() ? View.GONE : View.VISIBLE);
        final ImageView routingview = (ImageView)view.findViewById(ViewIds.bh);
        final Resources res = owner.getResources();
        final DevicePolicy.AppPolicy policy = policies[position];
        int resourceId;
        if(policy == null) 
        {
            resourceId = DrawableIds.x;
        } else {
            // Icon choice: block gives w, optional_vpn gives y, and require_vpn or require_junos
            // give z. Direct, error and any other mode give x, because the default label falls
            // through to error.
            final RoutingMode mode = RoutingMode.fromString(policy.network_access);
            switch (mode)
            {
	            default:
	            case error:
	                resourceId = DrawableIds.x;
	                break;
	            case block:
	                resourceId = DrawableIds.w;
	                break;
	            case direct:
	                resourceId = DrawableIds.x;
	                break;
	            case optional_vpn:
	                resourceId = DrawableIds.y;
	                break;
	            case require_vpn:
	            case require_junos:
	                resourceId = DrawableIds.z;
	                break;
            }
        }
        routingview.setImageDrawable(res.getDrawable(resourceId));        
        final TextView statusview = (TextView)view.findViewById(ViewIds.bj);
        final String format = owner.getString(StringIds2.ba);
        String statusString;
        // Several states share text: MismatchInSandbox and OffMarketAppNeedsUpdate both use i,
        // DownloadFailed and DownloadSkipped both use W, and Invalid plus any unlisted state use
        // db.
        switch (state)
        {
        case InSandbox: 
            statusString = owner.getString(StringIds2.bb);
            break;
        case MismatchInSandbox:
        	statusString = owner.getString(StringIds2.i);
        	break;
        case PendingInstall:
            statusString = owner.getString(StringIds2.cO);
            break;
        case AppSkipped: 
            statusString = owner.getString(StringIds2.k);
            break;
        case WaitingForUpdate: 
            statusString = owner.getString(StringIds2.cN);
            break;
        case AppMissing: 
            statusString = owner.getString(StringIds2.h);
            break;
        case ClientFailed: 
            statusString = owner.getString(StringIds2.cL);
            break;
        case ClientSkipped: 
            statusString = owner.getString(StringIds2.cM);
            break;
        case ServerError: 
            statusString = owner.getString(StringIds2.cJ);
            break;
        case ServerSkip: 
            statusString = owner.getString(StringIds2.cK);
            break;
        case DownloadFailed:
        case DownloadSkipped: 
            statusString = owner.getString(StringIds2.W);
            break;
        case InstallFailed: 
            statusString = owner.getString(StringIds2.aX);
            break;
        case InstallSkipped:
            statusString = owner.getString(StringIds2.aZ);
            break;
            
        case OffMarketAppDownloadFailed:
	       statusString = owner.getString(StringIds2.f);
	       break;
        	
        case OffMarketAppNeedsUpdate:
    		statusString = owner.getString(StringIds2.i);
    		break;
        
        case OffMarketAppVersionMismatch:
        	statusString = owner.getString(StringIds2.m);
        	break;
       
        case OffMarketAppPendingInstall:
        	statusString = owner.getString(StringIds2.j);
        	break;
        
        case NeedsUninstallInstall:
        	statusString = owner.getString(StringIds2.bB);
        	break;
        case Invalid:
        default:
        	statusString = owner.getString(StringIds2.db);
        	break;
        }                                                          						
        // The chosen status is placed into the shared ba format string.
        statusview.setText(String.format(format, new Object[] {
            statusString
        }));
        final TextView versionview = (TextView)view.findViewById(ViewIds.bm);
        versionview.setText(String.format(owner.getString(StringIds2.ca), new Object[] {
            Integer.valueOf(policies[position].versioncode_target)
        }));
        final TextView packagenameview = (TextView)view.findViewById(ViewIds.bl);
        packagenameview.setText(String.format(owner.getString(StringIds2.bQ), new Object[] {
            policies[position].package_name
        }));
        final String rawnetwork = policies[position].network_access;
        // The label is derived apart from the icon: it uses valueOf, which needs the exact
        // constant name, while the icon uses fromString.
        final String network = networkAccessLabel(rawnetwork);
        final TextView routingTextView = (TextView)view.findViewById(ViewIds.bn);
        routingTextView.setText(String.format(owner.getString(StringIds2.di), new Object[] {
            network
        }));
        // Everything from the version lookups to the update button runs inside this try. Any
        // failure there is only logged, and the row still gets its expansion state and is
        // returned.
        try
        {
            // Installed versions are looked up twice, under the plain package name for the current
            // app and under the prefixed name for the sandboxed copy; either may be absent.
            final PackageInfo current = (PackageInfo)owner.packageInfos.get(policies[position].package_name);
            final PackageInfo sandboxed = (PackageInfo)owner.packageInfos.get(CsUtils.addDorbenoPrefix(policies[position].package_name));
            final TextView csVersionTextView = (TextView)view.findViewById(ViewIds.au);
            final TextView currentVersionTextView = (TextView)view.findViewById(ViewIds.aT);
            // The layout may lack these version views, hence the null checks; a package with no
            // entry shows the bF text in place of a version name.
            if(csVersionTextView != null)
            {
                if(sandboxed != null)
                {
                    csVersionTextView.setText(String.format(owner.getString(StringIds2.bc), new Object[] {
                        sandboxed.versionName
                    }));
                } else
                {
                    csVersionTextView.setText(String.format(owner.getString(StringIds2.bc), new Object[] {
                        owner.getString(StringIds2.bF)
                    }));
                }
            }
            if(currentVersionTextView != null)
            {
                if(current != null)
                {
                    currentVersionTextView.setText(String.format(owner.getString(StringIds2.bP), new Object[] {
                        current.versionName
                    }));
                } else
                {
                    currentVersionTextView.setText(String.format(owner.getString(StringIds2.bP), new Object[] {
                        owner.getString(StringIds2.bF)
                    }));
                }
            }
            // Hidden by default so a recycled row loses an earlier button. It reappears only when
            // both copies are installed, their version codes differ, the package is csonly and it
            // has no SideLoad entry.
            button.setVisibility(View.GONE);
            if(sandboxed != null && current != null && 
            		sandboxed.versionCode != current.versionCode && 
            		CsonlyUtils.isCsonlyPackage(current.packageName)
            		&& !SideLoad.hasEntry(current.packageName))
            {
                CsLogger.logVerboseFormatted("policy.apps.view", "Showing csonly update button for %s (%d, %d)", new Object[] {
                    current.packageName, Integer.valueOf(current.versionCode), Integer.valueOf(sandboxed.versionCode)
                });
                button.setVisibility(View.VISIBLE);
                // A new listener per bind captures this row's current PackageInfo and button.
                button.setOnClickListener(new ButtonClickListener(this, current, button));
                // While a loader is tracked for the unprefixed name, the button is disabled and
                // shows progress from the shared map. That map is keyed by the current package
                // name, and a missing entry means zero.
                if(LoaderManager.getInstance().isTrackedLoader(CsUtils.stripDorbenoPrefix(current.packageName)))
                {
                    button.setEnabled(false);
                    float progress = 0.0F;
                    if(PolicyAppsFragment.downloadProgress.containsKey(current.packageName))
                    {
                        progress = ((Float)PolicyAppsFragment.downloadProgress.get(current.packageName)).floatValue();
                    }
                    // the first 10% of the bar are shown as soon as the update has started
                    button.setProgress(0.1F + progress * 0.9F);
                    // For example, a stored progress of 0.5 gives 0.1 + 0.45 = 0.55 on the bar and
                    // 1.0 gives a full bar; the spinner stays up only below 1.0.
                    if(progress < 1.0F)
                    {
                        progid.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    button.setEnabled(true);
                }
            }
        }
        catch(final Exception ex)
        {
            CsLogger.logErrorWithThrowable("policy.apps.view", "error displaying view", ex);
        }
        // Expansion is reapplied on every bind because views are recycled; the collapsible part
        // shows, and the title may wrap, only while the flag is set.
        if(expanded[position])
        {
            final View collapsable = view.findViewById(ViewIds.bi);
            collapsable.setVisibility(View.VISIBLE);
	        titleview.setSingleLine(false);
        } else
        {
            final View collapsable = view.findViewById(ViewIds.bi);
            collapsable.setVisibility(View.GONE);
            titleview.setSingleLine(true);
        }
        return view;
    }

    /**
     * Maps the raw network_access string to a label: block gives r, direct R, error aP,
     * optional_vpn bO, and require_vpn or require_junos cx. A null or unknown string makes valueOf
     * throw, which is logged and also yields the direct label R.
     */
    private String networkAccessLabel(String rawnetwork) {
	    try
	    {
	        final RoutingMode mode = RoutingMode.valueOf(rawnetwork);
	        switch (mode)
	        {
	            case block:
	                return owner.getString(StringIds2.r);
	
	            case direct:
	                return owner.getString(StringIds2.R);
	
	            case error:
	                return owner.getString(StringIds2.aP);
	
	            case optional_vpn:
	                return owner.getString(StringIds2.bO);
	
	            case require_vpn:
	            case require_junos:
	                return owner.getString(StringIds2.cx);
	        }
	    }
	    catch(final Exception ex)
	    {
	        CsLogger.logVerboseWithThrowable("policy.apps.view", "error parsing network access string ", ex);
	        return owner.getString(StringIds2.R);
	    }
	    // Reached only when the mode matches none of the listed cases; it falls back to the direct
	    // label.
	    return owner.getString(StringIds2.R);
	}

	/**
	 * The index must be a valid position; notifyDataSetChanged makes the list rebind, so getView
	 * applies the new flag.
	 */
	public final void toggleExpanded(final int i)
    {
        CsLogger.logVerbose("policy.apps.view", (new StringBuilder()).append("clicked item at ").append(i).append(" expanded = ").append(!expanded[i]).toString());
        expanded[i] = !expanded[i];
        notifyDataSetChanged();
    }

    boolean expanded[];
    private final Map appInfos;
    /**
     * Row source; its length must stay equal to that of expanded.
     */
    DevicePolicy.AppPolicy policies[];
    final PolicyAppsListFragment owner;
}
