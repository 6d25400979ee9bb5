/*
 * Supplies the intro pager's pages, each an IntroPageFragment built from a background drawable, a
 * title and a description. The constructor collects drawables named intro_screen_1, intro_screen_2
 * and so on into a static list, stopping at the first missing name. The page count comes from the
 * four-entry title array, not from how many backgrounds were found. hasBackgroudResources lets a
 * caller check for the first image beforehand.
 */
package com.dorbeno.ui.widgets;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dorbeno.mgmt.StringIds2;
import com.dorbeno.ui.frag.IntroPageFragment;
import com.dorbeno.util.CsLogger;

import java.util.ArrayList;

public class IntroFragmentAdapter extends FragmentPagerAdapter {

    /**
     * Raw list of boxed drawable ids; as a static field it is shared by all instances and replaced
     * by each new adapter.
     */
    protected static ArrayList backgroundIds;

    /**
     * Parallel to descriptionResIds and indexed by page position.
     */
    protected static final int[] titleResIds = {
        StringIds2.introTitle1, StringIds2.introTitle2, StringIds2.introTitle3, StringIds2.introTitle4
    };

    protected static final int[] descriptionResIds = {
        StringIds2.introDescription1,
        StringIds2.introDescription2, StringIds2.introDescription3, StringIds2.introDescription4
    };

    private int pageCount;

    public static boolean hasBackgroudResources(Context context) {
        final String resourceName = "intro_screen_1";
        final int resourceId = context.getResources().getIdentifier(resourceName, "drawable",
                context.getPackageName());
        // getIdentifier returns 0 for a name that doesn't exist, so a positive id means
        // intro_screen_1 is packaged.
        final boolean hasResources = resourceId > 0;
        CsLogger.logVerbose("IntroFragmentAdapter", "has resources = " + hasResources);
        return hasResources;
    }

    public IntroFragmentAdapter(final FragmentManager pFragmentManager,
            final Context context) {
        super(pFragmentManager);
        pageCount = titleResIds.length;
        CsLogger.logVerbose("IntroFragmentAdapter", "setting background resources IDs");
        // Resource names are numbered from 1.
        int next = 1;
        backgroundIds = new ArrayList();
        // Collect intro_screen_1, intro_screen_2, ... until one is missing
        while (true) {
            final String resourceName = "intro_screen_" + next;
            final int resourceId = context.getResources().getIdentifier(resourceName, "drawable",
                    context.getPackageName());
            if (resourceId != 0) {
                backgroundIds.add(resourceId);
            }
            CsLogger.logVerbose("IntroFragmentAdapter", "found background resource : " + resourceName + " with id : " + resourceId);
            // For example, with intro_screen_1 and intro_screen_2 present, two ids are added,
            // intro_screen_3 yields 0 and the loop returns.
            if (resourceId != 0) {
                ++next;
            } else {
                return;
            }
        }
    }

    @Override
    public Fragment getItem(final int index) {
        // Unboxes the Integer stored in the untyped list.
        final int fragmentBackground = ((Integer) backgroundIds.get(index)).intValue();
        final int fragmentTitleResId = titleResIds[index];
        final int fragmentDescriptionResId = descriptionResIds[index];
        return IntroPageFragment.createInstance(fragmentBackground, fragmentTitleResId, fragmentDescriptionResId);
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public CharSequence getPageTitle(final int pPosition) {
        // Every page has an empty title, so no page labels are shown.
        return "";
    }

}
