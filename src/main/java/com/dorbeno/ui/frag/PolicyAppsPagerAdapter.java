/*
 * Supplies the three pages of the policy apps pager: every app rule of the device policy, the
 * rules whose package has a launcher activity, and the rules that PolicyAppsFragment reports as
 * needing an update. Each page is a PolicyAppsListFragment built on first request from the policy
 * at that moment and cached in pages, so later requests return the same instance. getItemPosition
 * reports fragments that the FragmentManager currently holds as gone, so a data change makes the
 * pager ask for them again.
 */
package com.dorbeno.ui.frag;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.dorbeno.api.DevicePolicy.AppPolicy;
import com.dorbeno.mgmt.StringIds;
import com.dorbeno.policy.PolicyClient;
import com.dorbeno.sandbox.AppList;
import com.dorbeno.ui.widgets.PolicyAppsListFragment;
import com.dorbeno.util.CsUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

/**
 * Pager adapter for the policy applications. Handles the "all", installed and needing-update pages.
 * 
 * 
 */
final class PolicyAppsPagerAdapter extends StatePagerFragmentAdapter {
    private Context context;
    private final PolicyAppsFragment fragment;
    private Fragment[] pages;
    /**
     * The same manager that is passed to the superclass, kept for getItemPosition.
     */
    private FragmentManager fragmentManager2;

    public PolicyAppsPagerAdapter( final PolicyAppsFragment fragment, final Context context, final FragmentManager fragmentManager ) {
        super( fragmentManager );
        this.fragment = fragment;
        this.context = context;
        // Three slots, one per position counted by getCount(); null means the page is not built
        // yet.
        pages = new PolicyAppsListFragment[3];
        fragmentManager2 = fragmentManager;

    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public Fragment createFragment( final int position ) {
        if ( pages[position] == null ) {
            final AppPolicy[] policyApps = PolicyClient.getInstance().getDevicePolicy().app_rules;
            List<AppPolicy> children;
            switch ( position ) {
            case 0:
                // A fixed-size list view over the policy array, not a copy.
                children = Arrays.asList( policyApps );
                break;

            case 1:
                children = new Vector<AppPolicy>();
                // An app counts as installed when it has a launcher activity. Launcher package
                // names go through stripDorbenoPrefix before being compared with policy package
                // names.
                final List<ResolveInfo> launchers = AppList.queryLauncherActivities( context.getPackageManager() );
                // A set gives quick lookups for each rule, and repeated launcher packages collapse
                // into one entry.
                final HashSet<String> launcherPackages = new HashSet<String>();
                for ( final ResolveInfo launcher : launchers ) {
                    final String packageName = launcher.activityInfo.packageName;
                    launcherPackages.add( CsUtils.stripDorbenoPrefix( packageName ) );
                }
                for ( final AppPolicy policy : policyApps ) {
                    if ( launcherPackages.contains( policy.package_name ) ) {
                        children.add( policy );
                    }
                }
                break;

            case 2:
                children = new Vector<AppPolicy>();

                for ( final AppPolicy policy : policyApps ) {
                    // Whether an app needs updating is decided by PolicyAppsFragment.
                    if ( fragment.needsUpdate( policy.package_name ) ) {
                        children.add( policy );
                    }
                }
                break;

            default:
                // Only positions 0 to 2 exist, matching getCount().
                throw new RuntimeException( "invalid position" );

            }

            // Every page shares the fragment's installedPackages and gets its own filtered array.
            final PolicyAppsListFragment frag = new PolicyAppsListFragment( fragment.installedPackages, children.toArray( new AppPolicy[children.size()] ), this.fragment );
            pages[position] = frag;
        }
        return pages[position];
    }

    @Override
    public CharSequence getPageTitle( final int position ) {
        String title;
        switch ( position ) {
        case 0:
            title = context.getString( StringIds.tab_all_apps );
            break;
        case 1:
            title = context.getString( StringIds.tab_installed_apps );
            break;
        case 2:
            title = context.getString( StringIds.tab_update_apps );
            break;
        default:
            throw new RuntimeException( "invalid position" );
        }

        return title;
    }

    @Override
    public int getItemPosition( final Object object ) {
        // Membership in the manager's fragment list decides the result; any object not held there
        // keeps its position.
        return fragmentManager2.getFragments().contains( object ) ? POSITION_NONE : POSITION_UNCHANGED;
    }
}
